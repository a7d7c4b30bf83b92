package co.torvitia.nebuloapp.model

/**
 * Air quality of one city: data is its index, advisoryCode runs from 0 (good) to 5 (hazardous).
 */
data class NearbyData(
    val id: Int,
    val cityName: String,
    val advisoryCode: Int,
    val data: Int,
    val temperature: Int
)
