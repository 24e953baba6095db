/*
 * Map cursor for a task: id, location, index and last-on-location flag, compared by value.
 */
package app.paket.mile.pojo

import com.google.android.gms.maps.model.LatLng

data class PojoTaskDataMapViewCursor(
    val taskId: String,
    val location: LatLng,
    var index: Int = 0,
    var isLastTaskDataOnLocation: Boolean = true
)
