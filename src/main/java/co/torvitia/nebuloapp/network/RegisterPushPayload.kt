package co.torvitia.nebuloapp.network

/**
 * A push registration: cityId is -1 when push is off.
 */
data class RegisterPushPayload(val token: String, val platform: String, val cityId: Int)
