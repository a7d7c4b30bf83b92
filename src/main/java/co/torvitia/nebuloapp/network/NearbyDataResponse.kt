package co.torvitia.nebuloapp.network

import co.torvitia.nebuloapp.model.NearbyData

/**
 * The cities near the asked location, nearest first.
 */
data class NearbyDataResponse(val nearbyCities: List<NearbyData>)
