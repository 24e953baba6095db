/*
 * Turns device location fixes into stored location history and task updates triggered by distance.
 * A fix arrives through a fused-provider callback or the last-known location and reaches
 * onNewLocation. That method reads the newest history entry and hands it to saveLocationData,
 * which keeps the previous position and times in PrefsStore so that buildLocationData can derive
 * distance, travel time, speed and an idle flag. checkNearTasks then compares the fix with tasks
 * whose flow has a distance threshold. scheduleLocationAlarm arms a repeating broadcast and starts
 * a one-shot location request, and the aggregate helpers sum fields over the history list from
 * index 1 onward.
 */
package app.sync

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.Location
import android.os.Build
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.LocationReceiver
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import io.paperdb.PaperDbException
import java.util.Date

object LocationTracker {
  const val TAG = "q0"

  /**
   * Keeps the tasks whose flow has a stored near-distance threshold, that are not yet marked as
   * updated by distance, and that carry an expected location. For each kept task whose parsed
   * location lies within the flow's threshold, it marks the task, writes an update, queues it and
   * starts a sync.
   */
  fun checkNearTasks(context: Context, lat: Double, lon: Double) {
    val currentLocation = Location("currentLocation").apply {
      latitude = lat
      longitude = lon
    }

    val nearTasks = ControllerDb.instance.readTaskLists().filter { k ->
      val flow = k["flow"].toString()
      val listFlowNearDistance = ControllerDb.instance.readFlowNearDistanceKeys()
      val isContainsFlow = listFlowNearDistance.contains(flow)
      isContainsFlow && !ControllerDb.instance.isTaskUpdatedByNearDistance(k["taskId"].toString()) && k.containsKey("taskLocationExpected")
    }

    nearTasks.forEach { data ->
      var locationTask: Location? = null
      try {
        val value = data["taskLocationExpected"].toString()
        // A value with no comma is routed into the same catch as unparseable numbers, so both
        // cases show one toast naming the task and skip it. "-6.2, 106.8" parses to -6.2 and 106.8
        // after trimming. "1,2,3" leaves "2,3" for the longitude, which fails and is skipped.
        if (!value.contains(",")) throw NumberFormatException()
        locationTask = Location("taskLocation").apply {
          latitude = value.substringBefore(",").trim().toDouble()
          longitude = value.substringAfter(",").trim().toDouble()
        }
      } catch (e: NumberFormatException) {
        val message = context.getString(R.string.message_invalid_lat_lon_format)
        AppTools.showToast(context, "$message (Task ID: ${data["taskId"]})", 1)
      }
      if (locationTask != null) {
        // distanceTo returns metres, which are compared directly with the flow's threshold; a
        // distance exactly equal to the threshold counts as near.
        val distance = locationTask.distanceTo(currentLocation)
        val nearDistance = ControllerDb.instance.readFlowNearDistanceUpdate(data["flow"].toString())
        if (distance <= nearDistance) {
          val id = data["taskId"].toString()
          val newData = LocationTracker.buildLocationPayload(lat, lon)
          val finalLocationUpdate = mutableMapOf<String, Any?>(
            "location_id" to data["location_id"],
            "nearDistanceUpdated" to newData
          )
          // The task is marked before the update is written, so the filter above drops it on later
          // fixes and no second near-distance update is queued for it here.
          ControllerDb.instance.writeUpdatedTaskByNearDistance(id)
          ControllerDb.instance.writeTaskToPaper(finalLocationUpdate, id, true)
          // The same map is written to the task store and queued under a fresh key, so the sync
          // started next has an entry to send.
          ControllerDb.instance.writeTaskQueue(
            key = TaskRepository.nextQueueKey(),
            task = finalLocationUpdate
          )
          TaskRepository.startSync(context = context)
        }
      }
    }
  }

  fun onNewLocation(context: Context, newLocation: Location) {
    val (lat, lon) = newLocation.latitude to newLocation.longitude
    // A fix with either coordinate exactly 0.0 is dropped before anything is stored or checked.
    if (lat == 0.0 || lon == 0.0) return
    val time = newLocation.time
    val dataLatLon = arrayOf(lat, lon)
    var dataHistory: Map<String, Any?> = mutableMapOf()
    // If reading the store throws PaperDbException, the store is initialised and the read retried
    // once; a second failure propagates to the caller.
    try {
      val allData = ControllerDb.instance.readLocationHistory()
      // With empty history, dataHistory stays an empty map rather than null. In saveLocationData
      // its missing "currentLat" becomes "null", which fails to parse, so the initial-record path
      // is taken.
      if (allData.isNotEmpty()) {
        dataHistory = allData.last()
      }
    } catch (e: PaperDbException) {
      ControllerDb.instance.initialize(context)
      val allData = ControllerDb.instance.readLocationHistory()
      if (allData.isNotEmpty()) {
        dataHistory = allData.last()
      }
    }
    // The fix is saved before the task check, and the check uses the same coordinates.
    saveLocationData(context, dataLatLon, time, dataHistory)
    checkNearTasks(context, lat = lat, lon = lon)
  }

  /**
   * Schedules the next alarm one interval after lastTimestamp, or after now if none is given. It
   * records which base was used and always finishes by starting a location request.
   */
  fun scheduleLocationAlarm(context: Context, lastTimestamp: Long? = null) {
    var currentTimeMillis = DateUtils.instance.currentMillis()
    val lastCheckLatestTimestamp = lastTimestamp ?: currentTimeMillis
    val intervalSched = PrefsStore.getLong2(
      key = "SHARED_LOCATION_UPDATE_INTERVAL",
      defValue = 5 * 60 * 1000L
    ).toInt()
    // Example with a 300000 ms interval: if last is now-100000, the alarm fires at now+200000 and
    // last is stored. If last is now-400000, last+interval is already past, so the alarm fires at
    // now+300000 and now is stored.
    var scheduledTimestamp = DateUtils.instance.addMillis(intervalSched, lastCheckLatestTimestamp)
    if (scheduledTimestamp <= currentTimeMillis) {
      scheduledTimestamp = DateUtils.instance.addMillis(intervalSched, currentTimeMillis)
    } else {
      currentTimeMillis = lastCheckLatestTimestamp
    }
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pi = Intent(context, LocationReceiver::class.java)
    // Request code 5122021 with this intent is the same PendingIntent that cancelLocationAlarm
    // builds, so a cancel matches it and a new alarm replaces the previous one.
    val pendingIntent = PendingIntent.getBroadcast(
      context, 5122021, pi,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze. A SecurityException is
    // turned into a toast, but the timestamp has already been stored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PrefsStore.putLong("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", currentTimeMillis)
      try {
        manager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          scheduledTimestamp,
          pendingIntent
        )
      } catch (ex: SecurityException) {
        val message =
          "Cannot set the location properly. Please check your app permission to make sure every require permission already granted"
        AppTools.showToast(context, message, 1)
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      PrefsStore.putLong("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", currentTimeMillis)
      manager.setExact(AlarmManager.RTC_WAKEUP, scheduledTimestamp, pendingIntent)
    } else {
      // Below API 19 no alarm is set and 0 is stored, which restoreLocationAlarm treats as no
      // previous schedule.
      PrefsStore.putLong("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", 0)
    }
    LocationTracker.startLocationUpdates(context)
  }

  @Suppress("LocalVariableName")
  fun restoreLocationAlarm(context: Context, isRestart: Boolean = false) {
    val timestamp = try {
      PrefsStore.getLong2("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", 0)
    } catch (e: ClassCastException) {
      DateUtils.instance.currentMillis()
    }
    if (timestamp == 0L) {
      LocationTracker.scheduleLocationAlarm(context.applicationContext)
    } else if (isRestart) {
      LocationTracker.scheduleLocationAlarm(context, lastTimestamp = timestamp)
    } else {
      LocationTracker.scheduleLocationAlarm(context)
    }
  }

  @SuppressLint("MissingPermission")
  fun startLocationUpdates(context: Context, callback: LocationCallback? = null) {
    try {
      DebugLog.logDebugMessage("start location Update method")
      val cLocation = LocationServices.getFusedLocationProviderClient(context)
      val locationRequest = createLocationRequest()
      val locationCallback = createLocationCallback(context, cLocation, callback)
      val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
      val client = LocationServices.getSettingsClient(context)
      val task = client.checkLocationSettings(builder.build())
      task.addOnFailureListener { exception ->
        DebugLog.logDebugMessage("task on failure listener")
        if (exception is ResolvableApiException) {
          DebugLog.logDebugMessage("task resolveable")
          try {
            val resolvable = PaketDriverV2App.currentActivity
            resolvable?.let {
              exception.startResolutionForResult(it, 0)
            }
          } catch (ignored: IntentSender.SendIntentException) {
            val message = context.getString(R.string.info_failed_to_retry_check_location_setting)
            callback?.onFailed(message)
          }
        } else {
          val message = context.getString(R.string.info_failed_to_check_location_setting)
          callback?.onFailed(message)
        }
      }.addOnSuccessListener {
        DebugLog.logDebugMessage("task on success listener")

        cLocation.requestLocationUpdates(locationRequest, locationCallback, null)
      }
    } catch (ignored: Exception) {
    }
  }

  fun cancelLocationAlarm(context: Context) {
    val pi = Intent(context, LocationReceiver::class.java)
    val pendingIntent = PendingIntent.getBroadcast(
      context, 5122021, pi,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    manager.cancel(pendingIntent)
  }

  /**
   * Builds the record for this fix and then sends and stores it. A null history, or a previous
   * entry without parseable coordinates, yields an initial record with no distance or speed.
   * Otherwise the previous entry's position and time are copied into PrefsStore so that
   * buildLocationData can measure from them.
   */
  fun saveLocationData(
    context: Context,
    dataLatLon: Array<Double>,
    sysTime: Long,
    dataHistory: Map<String, Any?>? = null,
  ) {
    val (pLatLon, pLatLon2) = dataLatLon
    val mDataHistory: HashMap<String, Any?>
    if (dataHistory == null) {
      mDataHistory = buildInitialLocationData(pLatLon = pLatLon, pLatLon2 = pLatLon2, sysTime = sysTime)
    } else {
      val tempCurrentLat = try {
        dataHistory["currentLat"].toString().toDouble()
      } catch (e: NumberFormatException) {
        null
      }

      val tempCurrentLon = try {
        dataHistory["currentLon"].toString().toDouble()
      } catch (e: NumberFormatException) {
        null
      }

      val tempCreatedTime = try {
        val v = dataHistory["createdTimeDouble"] ?: dataHistory["createdTime"]
        // The time stored in PrefsStore is read with the entry's own time as the default. A value
        // of 0 becomes null, so no previous time is recorded below.
        PrefsStore.getDouble("SHARED_GET_LOCATION_DATA_TIME", v.toString().toDouble())
          .takeIf { it != 0.toDouble() }
      } catch (e: NumberFormatException) {
        null
      }
      // This is overwritten with the current fix time before any record is built.
      // buildLocationData then uses it as updatedLocationTimestamp, and the next call reads it
      // back as the previous time.
      PrefsStore.putDouble("SHARED_GET_LOCATION_DATA_TIME", sysTime.toDouble())
      if (tempCurrentLat == null || tempCurrentLon == null) {
        mDataHistory =
          buildInitialLocationData(pLatLon = pLatLon, pLatLon2 = pLatLon2, sysTime = sysTime)
      } else {
        tempCreatedTime?.let {
          PrefsStore.putDouble("SHARED_LAST_GET_LOCATION_DATA_TIME", tempCreatedTime)
        }
        // These must be written before buildLocationData, which reads them as the previous
        // position.
        PrefsStore.putDouble("SHARED_LAST_LAT_DATA", tempCurrentLat)
        PrefsStore.putDouble("SHARED_LAST_LON_DATA", tempCurrentLon)
        mDataHistory = buildLocationData(pLatLon = pLatLon, pLatLon2 = pLatLon2)
      }
    }
    WorkerTools.sendCurrentLocation(context = context, locationData = mDataHistory)
    @Suppress("UNCHECKED_CAST")
    ControllerDb.instance.addLocationIfNew(mDataHistory as MutableMap<String, Any>)
  }

  /**
   * Reads the newest history entry; a missing or non-numeric key gives null.
   */
  fun getLastDoubleValue(key: String): Double? {
    val data = ControllerDb.instance.readLocationHistory()
    val result = try {
      if (data.isNotEmpty()) {
        val value = data.last()
        // An empty newest entry also gives null.
        if (value.isNotEmpty()) value[key].toString().toDouble() else null
      } else null
    } catch (e: NumberFormatException) {
      null
    }
    return result
  }

  /**
   * Normalises the organisation's "interval_get_location" setting into milliseconds for
   * scheduleLocationAlarm and createLocationRequest. A positive Double is truncated. A String is
   * parsed, with blank, zero or unparseable text giving the 300000 ms default. Any other type also
   * gives the default.
   */
  fun loadUpdateInterval() {
    val intervalValue = ControllerDb.instance.readItemOrganization(key = "interval_get_location")
    val interval = when (intervalValue) {
      is Double -> {
        if (intervalValue > 0) intervalValue.toLong()
        else 5 * 60 * 1000L
      }
      is String -> {
        if (intervalValue.isNotBlank()) {
          try {
            intervalValue.toLong().takeIf { it != 0L }
          } catch (e: NumberFormatException) {
            null
          } ?: (5 * 60 * 1000L)
        } else (5 * 60 * 1000L)
      }
      else -> (5 * 60 * 1000L)
    }
    PrefsStore.putLong("SHARED_LOCATION_UPDATE_INTERVAL", interval)
  }

  /**
   * Sums travelTime over entries from index 1 that carry "idle", but returns 0 when only one such
   * entry exists. For example, idle entries with 60000 and 120000 give 180000. A non-numeric
   * travelTime throws NumberFormatException.
   */
  fun getIdleTime(allData: List<Map<String, Any?>>): Long {
    var idleTime = 0L
    val dataContainsIdle = (1 until allData.size).filter { i ->
      val data = allData[i]
      data.isNotEmpty() && data.containsKey("idle")
    }.map { allData[it] }
    DebugLog.logDebug(TAG, "getIdleTime", "isi data contains idle 2 : $dataContainsIdle")
    if (dataContainsIdle.isNotEmpty()) {
      val indexes = dataContainsIdle.indices
      indexes.forEachIndexed { i, _ ->
        if (dataContainsIdle.size == 1) {
          idleTime = 0
        } else if (dataContainsIdle.size > 1) {
          val vData = dataContainsIdle[i]
          if (vData.containsKey("travelTime")) {
            val idleLong = vData["travelTime"].toString().toLong()
            idleTime += idleLong
          }
        }
      }
    }
    return idleTime
  }

  @SuppressLint("MissingPermission")
  fun requestLastLocation(
    context: Context,
    callback: LocationCallback?,
    providerClient: FusedLocationProviderClient? = null,
    shouldForceToUpdateNewLocation: Boolean = true,
  ) {
    val cLocation = providerClient ?: LocationServices.getFusedLocationProviderClient(context)
    if (cLocation != null) {
      cLocation.lastLocation.addOnSuccessListener { location: Location? ->
        if (location != null) {
          DebugLog.logDebug(
            TAG, "getLastLocation",
            "lat: ${location.latitude}, lon: ${location.longitude}"
          )
          if (location.latitude != 0.toDouble() && location.longitude != 0.toDouble()) {
            val isMockLocation =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                location.isFromMockProvider
              } else {
                false
              }
            if (shouldForceToUpdateNewLocation) {
              onNewLocation(context = context, newLocation = location)
            }
            callback?.onSucceed(location, isMockLocation)
          } else {
            val message = context.getString(R.string.info_failed_to_get_data_location)
            callback?.onFailed(message)
          }
        } else {
          DebugLog.logDebug(TAG, "getLastLocation", "location null")
          val message = context.getString(R.string.info_failed_to_get_data_location)
          callback?.onFailed(message)
        }
      }.addOnFailureListener {
        val message = context.getString(R.string.info_failed_to_get_data_last_location)
        DebugLog.logDebug(TAG, "getLastLocation", message)
        callback?.onFailed(message)
      }.addOnCanceledListener {
        val message = context.getString(R.string.info_failed_to_get_data_last_location)
        DebugLog.logDebug(TAG, "getLastLocation", message)
        DataTools.instance.sendTelegramLog(message = message)
        callback?.onFailed(message)
      }
    } else {
      val message = context.getString(R.string.info_failed_to_get_fused_location_provider_client)
      DebugLog.logDebug(TAG, "getLastLocation", message)
      callback?.onFailed(message)
    }
  }

  fun createLocationCallback(
    context: Context,
    providerClient: FusedLocationProviderClient,
    callback: LocationCallback?,
  ): com.google.android.gms.location.LocationCallback {
    return LocationUpdateCallback(
      fusedClient = providerClient,
      callback = callback,
      context = context,
    )
  }

  /**
   * Interval and fastest interval both use the stored update interval, so updates are not
   * delivered faster than the configured period.
   */
  fun createLocationRequest(): LocationRequest {
    val updateInterval = PrefsStore.getLong2(
      key = "SHARED_LOCATION_UPDATE_INTERVAL",
      defValue = 5 * 60 * 1000L,
    )
    return LocationRequest()
      .setInterval(updateInterval)
      .setFastestInterval(updateInterval)
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
  }

  /**
   * Orders by accuracy radius in ascending order, so the fix with the smallest radius, the most
   * accurate, comes first.
   */
  class LocationAccuracyComparator : Comparator<Location> {
    override fun compare(p1: Location, p2: Location): Int {
      return p1.accuracy.compareTo(p2.accuracy)
    }
  }

  /**
   * Handles one delivery and then unregisters itself on every path. With no caller callback, a
   * good fix is recorded through onNewLocation along with its mock flag; with a callback, the fix
   * goes only to the callback. A fix less accurate than 80 m falls back to the last known
   * location.
   */
  class LocationUpdateCallback(
    private val fusedClient: FusedLocationProviderClient,
    private val callback: LocationCallback?,
    private val context: Context,
  ) : com.google.android.gms.location.LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      if (result == null) {
        fusedClient.removeLocationUpdates(this@LocationUpdateCallback)
        return
      }
      val receivedLocations = result.locations
      if (receivedLocations.size > 1) {
        receivedLocations.sortWith(LocationAccuracyComparator())
      }
      if (receivedLocations.isNotEmpty()) {
        val location = receivedLocations.first()
        // Only fixes within 80 m are used; otherwise fall back to the last known location
        if (location.accuracy <= 80) {
          if (callback == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
              PrefsStore.putBoolean("SHARED_IS_MOCK_LOCATION", location.isFromMockProvider)
            }
            onNewLocation(context = context, newLocation = location)
          } else {
            callback.onSucceed(location)
          }
        } else {
          // With no callback, MockLocationListener only stores the mock flag while
          // requestLastLocation records the fix. With a callback, the last location is forwarded
          // to it and not recorded.
          val isCompatible = callback == null
          requestLastLocation(
            context = context,
            providerClient = fusedClient,
            callback = MockLocationListener(
              isMockLocation = isCompatible,
              callback = callback,
            ),
            shouldForceToUpdateNewLocation = isCompatible,
          )
          // Returning here avoids reaching the removal at the end a second time.
          fusedClient.removeLocationUpdates(this@LocationUpdateCallback)
          return
        }
      } else {
        // With no callback, an empty result is dropped silently.
        if (callback != null) {
          val message = context.getString(R.string.info_failed_to_get_data_location)
          callback.onFailed(message)
        }
      }
      fusedClient.removeLocationUpdates(this@LocationUpdateCallback)
    }
  }

  /**
   * When isMockLocation is true, a success only stores the mock flag. When it is false, the
   * location is forwarded to callback, which LocationUpdateCallback supplies in exactly that case,
   * and the mock flag is passed as isCachedLocation.
   */
  class MockLocationListener(
    val isMockLocation: Boolean,
    val callback: LocationCallback?,
  ) : LocationCallback {
    override fun onFailed(message: String) {
      callback?.onFailed(message)
    }

    override fun onSucceed(location: Location, isMockLocation: Boolean) {
      if (this.isMockLocation) {
        PrefsStore.putBoolean("SHARED_IS_MOCK_LOCATION", isMockLocation)
      } else {
        this.callback!!.onSucceed(location = location, isCachedLocation = isMockLocation)
      }
    }
  }

  /**
   * Sums kmPerHour from index 1 but divides by the full size, including index 0. Three entries
   * with 10 and 20 at indexes 1 and 2 give 30 / 3 = 10.0. An empty list returns 0.0.
   */
  fun averageKmPerHour(allData: List<Map<String, Any?>>): Double {
    if (allData.size == 1) return 0.0
    var averageSpeed = 0.0
    if (allData.size > 1) {
      (1 until allData.size).forEach { i ->
        val data = allData[i]
        if (data.isNotEmpty() && data.containsKey("kmPerHour")) {
          averageSpeed += data["kmPerHour"].toString().toDouble()
        }
      }
      averageSpeed /= allData.size
    }
    return averageSpeed
  }

  /**
   * Index 0 is skipped, and values that are not numeric are ignored.
   */
  fun totalDistancePerMeter(allData: List<Map<String, Any?>>): Double {
    var total = 0.0
    (1 until allData.size).forEach { i ->
      val data = allData[i]
      if (data.isNotEmpty() && data.containsKey("distancePerMeter")) {
        try {
          val distance = data["distancePerMeter"].toString().toDouble()
          total += distance
        } catch (e: NumberFormatException) {
        }
      }
    }
    return total
  }

  /**
   * Adds travelTime from index 1 onward; a value that is not numeric throws NumberFormatException
   * to the caller.
   */
  fun calculateTotalTime(allData: List<Map<String, Any?>>): Long {
    var sumOfTime: Long = 0
    if (allData.size > 1) {
      (1 until allData.size).forEach { i ->
        val data = allData[i]
        DebugLog.logDebug(TAG, "calculateTotalTime", "isi valuePerIndex all data in method calculateTotalTime : $data")
        if (data.isNotEmpty() && data.containsKey("travelTime")) {
          val valueTravelTime = data["travelTime"].toString()
          DebugLog.logDebug(TAG, "calculateTotalTime", "isi valueTravelTime String per index : $valueTravelTime")
          val valueTravelTimeLong = valueTravelTime.toLong()
          sumOfTime += valueTravelTimeLong
          DebugLog.logDebug(TAG, "calculateTotalTime", "isi valueTravelTimeLong : $valueTravelTimeLong")
          DebugLog.logDebug(TAG, "calculateTotalTime", "isi sumOfTime $sumOfTime")
        }
      }
    }
    DebugLog.logDebug(TAG, "calculateTotalTime", "return sumOfTime $sumOfTime")
    return sumOfTime
  }

  /**
   * Measures from the previous position stored in PrefsStore, which defaults to 0,0, to the
   * current one. When a previous time is stored, it adds travelTime in ms, the speed, and an idle
   * flag below 3 km/h. For example, 500 m over 600000 ms gives 600 s, 3000 m/h and 3.0 km/h, which
   * is not idle.
   */
  fun buildLocationData(pLatLon: Double, pLatLon2: Double): HashMap<String, Any?> {
    val dataHistory = HashMap<String, Any?>()
    val prevLat = PrefsStore.getDouble("SHARED_LAST_LAT_DATA", 0.toDouble())
    val prevLon = PrefsStore.getDouble("SHARED_LAST_LON_DATA", 0.toDouble())
    val baseTimestamp = DateUtils.instance.currentMillis().toDouble()
    val createdTimestamp = PrefsStore.getDouble("SHARED_GET_LOCATION_DATA_TIME", baseTimestamp)
    val previousTimestamp = PrefsStore.getDouble("SHARED_LAST_GET_LOCATION_DATA_TIME", 0.toDouble())
    dataHistory["currentLat"] = pLatLon
    dataHistory["currentLon"] = pLatLon2
    val updatedTimestamp = createdTimestamp.toLong()
    dataHistory["updatedLocationTimestamp"] = updatedTimestamp
    val distance = calculateDistance(
      lat = pLatLon,
      lon = pLatLon2,
      lpLat = prevLat,
      lpLon = prevLon
    )
    dataHistory["distancePerMeter"] = distance
    // A previous time of 0 means none is known, so this entry gets no travelTime, kmPerHour or
    // idle, and the aggregate helpers skip it.
    if (previousTimestamp != 0.toDouble()) {
      val time = calculateTimeDifference(updatedTimestamp, previousTimestamp.toLong())
      dataHistory["travelTime"] = time
      val kmPerHour = calculateKmPerHour(distance, time)
      dataHistory["kmPerHour"] = kmPerHour
      if (kmPerHour < 3.0) {
        dataHistory["idle"] = true
      }
    }
    // createdTime is the wall clock at build time, separate from updatedLocationTimestamp, which
    // is the fix time.
    val createdTime = DateUtils.instance.currentMillis()
    dataHistory["createdTime"] = createdTime
    dataHistory["createdTimeDouble"] = createdTime.toDouble()
    return dataHistory
  }

  fun buildLocationPayload(latitude: Double, longitude: Double): Map<String, Any?> {
    // The "lat, lon" text uses the same comma format that checkNearTasks splits and trims.
    val location = "$latitude, $longitude"
    val time = DateUtils.instance.formatWithTimeZone()
    return mapOf("location" to location, "time" to time)
  }

  /**
   * Holds only position and times, with no distancePerMeter, travelTime or kmPerHour, so the
   * aggregate helpers add nothing for it.
   */
  fun buildInitialLocationData(
    pLatLon: Double,
    pLatLon2: Double,
    sysTime: Long,
  ): HashMap<String, Any?> {
    val dataHistory = HashMap<String, Any?>()
    val createdTimestamp = DateUtils.instance.currentMillis()
    dataHistory["currentLat"] = pLatLon
    dataHistory["currentLon"] = pLatLon2
    dataHistory["updatedLocationTimestamp"] = sysTime
    dataHistory["createdTime"] = createdTimestamp
    dataHistory["createdTimeDouble"] = createdTimestamp.toDouble()
    return dataHistory
  }

  fun calculateTimeDifference(startTime: Long, endTime: Long): Long {
    val dateCurrent = Date(startTime)
    val dateLastStored = Date(endTime)
    // The result is startTime minus endTime in milliseconds, and it is negative if the start is
    // earlier.
    val timeDifference = dateCurrent.time - dateLastStored.time
    DebugLog.logDebug(
      TAG, "calculateSpeedLocationHistory",
      "isi timedifference $timeDifference"
    )
    return timeDifference
  }

  fun calculateKmPerHour(distance: Double, timeDifference: Long): Double {
    if (timeDifference == 0.toLong()) {
      return 0.toDouble()
    }
    try {
      val millisecondToSecond = 1000
      // Integer division truncates to whole seconds, so a difference under 1000 ms returns 0.0
      // instead of dividing by zero.
      val timeDifferenceSeconds = timeDifference / millisecondToSecond
      if (timeDifferenceSeconds == 0L) {
        return 0.toDouble()
      }
      val mPerHour = distance / timeDifferenceSeconds * 3600
      val kmPerHour = mPerHour / 1000
      DebugLog.logDebug(TAG, "calculateKmPerHour", "value mPerhour = $mPerHour")
      DebugLog.logDebug(TAG, "calculateKmPerHour", "value kmPerHour = $kmPerHour")
      return kmPerHour
    } catch (e: Exception) {
      return 0.toDouble()
    }
  }

  fun calculateDistance(
    lat: Double,
    lon: Double,
    lpLat: Double,
    lpLon: Double,
  ): Double {
    // Point A is the previous position and point B the current one; the result is the distance in
    // metres as a Double.
    val locationA = Location("")
    locationA.latitude = lpLat
    locationA.longitude = lpLon
    val locationB = Location("")
    locationB.latitude = lat
    locationB.longitude = lon
    val distanceInMeters = locationA.distanceTo(locationB).toDouble()
    DebugLog.logDebug(TAG, "calculateDistanceLocationHistory", "value distanceInMeters : $distanceInMeters")
    return distanceInMeters
  }

  /**
   * Replaces every stored flow threshold with the flows whose nearDistanceUpdate is positive, and
   * checkNearTasks reads these thresholds. A value that is not numeric throws
   * NumberFormatException after the old thresholds have already been cleared.
   */
  fun updateNearDistance(listFlow: ArrayList<Map<String, Any?>>) {
    ControllerDb.instance.clearFlowNearDistanceUpdate()
    val listNearUpdateTemp = listFlow.filter { k ->
      val nearDistanceUpdate = k["nearDistanceUpdate"]
      nearDistanceUpdate != null && nearDistanceUpdate.toString().toLong() > 0
    }
    listNearUpdateTemp.forEach { i ->
      val key = i["flow"].toString()
      val value = i["nearDistanceUpdate"].toString().toLong()
      ControllerDb.instance.writeFlowNearDistanceUpdate(flowName = key, date = value)
    }
  }
}
