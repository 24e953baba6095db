/*
 * Turns task and item data into exact alarms, Android notifications and red-dot broadcasts for the
 * signed-in driver. Each entry in a task's taskNotificationTimes list becomes an RTC_WAKEUP alarm
 * keyed by its millisecond timestamp, which the alarm intent carries as EXTRA_ALARM_TIMESTAMP.
 * showReminderForTime then posts a reminder for every ongoing task entry equal to a given
 * timestamp. Push payloads enter at handlePushData: task pushes update local storage and may post
 * a new-task notification, while item pushes fetch the item and let ItemFetchCallback store or
 * clear it. Firestore changes reach notifyChange and reuse the same updateTask path, and the user
 * name in PrefsStore gates both pushes and notifications.
 */
package app.paket.mile.tools

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.RequestCallback
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.ItemRepository
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.TaskRepository
import app.sync.TextFormatter
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.firestore.DocumentChange
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NotifTools {
  val TAG = "NotifTools"
  /**
   * Seeded from the current time truncated to Int so child ids differ between process starts; the
   * atomic getAndIncrement gives concurrent callers distinct ids.
   */
  private val nextChildNotifId = AtomicInteger(DateUtils.currentMillis().toInt())

  /**
   * Reloads the stored task by id and reschedules its alarms; passing true makes scheduling happen
   * even when the stored status is done.
   */
  fun updateTaskNotifById(context: Context, taskId: String, forceStartNow: Boolean?) {
    updateTaskNotif(context, ControllerDb.readTask(taskId) as HashMap<String, Any>, forceStartNow)
  }

  /**
   * Schedules an alarm for each future notification time and never cancels any, so times that
   * leave the list must be cancelled separately, as syncTaskNotifTimes does.
   */
  fun updateTaskNotif(context: Context, task: HashMap<String, Any>, forceStartNow: Boolean? = null) {
    val title = task["taskId"]
    DebugLog.logDebug(TAG, "updateAlarmTaskNotif", "check task notif ${title}")
    // a non-null forceStartNow takes the place of the status, so the task is never seen as done
    val status = forceStartNow ?: task["taskStatus"].toString()
    if (status != "done" && task.containsKey("taskNotificationTimes")) {
      try {
        // The cast checks only that the value is a List; a non-map element throws when the loop
        // hands it to getNotifTimestamp, after earlier entries were already scheduled.
        val listStartTimes = task["taskNotificationTimes"] as List<HashMap<String, Any>>
        for (item in listStartTimes) {
          val notifTimestamp = getNotifTimestamp(item)
          if (notifTimestamp != null) scheduleAlarm(context, notifTimestamp)
        }
      } catch (error: ClassCastException) {
        // A malformed list ends silently and keeps any alarms set before the failing element.
        return
      }
    }
  }

  /**
   * Rebuilds the same component, request code and timestamp as scheduleAlarm, so the PendingIntent
   * matches the scheduled one; Intent matching ignores extras, so the request code is what tells
   * reminders apart. Only future timestamps are cancelled, mirroring the filter in scheduleAlarm.
   */
  private fun cancelAlarm(context: Context, notifTimestamp: Long) {
    val now = DateUtils.currentMillis()
    if (now < notifTimestamp) {
      DebugLog.logDebug(TAG, "assignAlarmTaskNotif", notifTimestamp.toString())
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val intent = Intent(context, TaskNotifAlarmReceiver::class.java)
      intent.putExtra("EXTRA_ALARM_TIMESTAMP", notifTimestamp)
      val alarmIntent = PendingIntent.getBroadcast(
        context,
        notifTimestamp.toInt(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      alarmManager.cancel(alarmIntent)
    }
  }

  private fun cancelAlarms(context: Context, listStartTimes: List<HashMap<String, Any>>) {
    for (item in listStartTimes) {
      val notifTimestamp = getNotifTimestamp(item)
      if (notifTimestamp != null) cancelAlarm(context, notifTimestamp)
    }
  }

  /**
   * A missing, empty or non-list taskNotificationTimes value leaves every alarm untouched.
   */
  private fun cancelTaskAlarms(context: Context, mapTask: Map<String, Any?>) {
    val listStartTimes =
      try {
        mapTask["taskNotificationTimes"] as List<HashMap<String, Any>>?
      } catch (error: ClassCastException) {
        return
      }
    if (listStartTimes == null || listStartTimes.isEmpty()) return
    cancelAlarms(context, listStartTimes)
  }

  /**
   * Past times are skipped. Scheduling the same timestamp again reuses an equal PendingIntent, and
   * AlarmManager replaces that alarm instead of adding one. Two tasks with the same reminder time
   * therefore share one alarm, and showReminderForTime covers every task that matches it.
   */
  private fun scheduleAlarm(context: Context, notifTimestamp: Long) {
    val now = DateUtils.currentMillis()
    if (now < notifTimestamp) {
      DebugLog.logDebug(TAG, "assignAlarmTaskNotif", notifTimestamp.toString())
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val intent = Intent(context, TaskNotifAlarmReceiver::class.java)
      intent.putExtra("EXTRA_ALARM_TIMESTAMP", notifTimestamp)
      val alarmIntent = PendingIntent.getBroadcast(
        context,
        notifTimestamp.toInt(),
        intent,
        PendingIntent.FLAG_IMMUTABLE)
      // setExactAndAllowWhileIdle also fires in Doze; below KitKat neither branch runs, so no
      // alarm is set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP, notifTimestamp, alarmIntent)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, notifTimestamp, alarmIntent)
      }
    }
  }

  /**
   * Reads the entry's time value and converts it with DateUtils.dateToMillisString. A missing
   * time, an empty result or a non-numeric result gives null, and every caller skips that entry.
   */
  private fun getNotifTimestamp(mapTime: HashMap<String, Any>): Long? {
    val timeObj = mapTime["time"]
    DebugLog.logDebug(TAG, "getTaskNotifTimestamp", timeObj.toString())
    if (timeObj != null) {
      val tempTime = DateUtils.dateToMillisString(timeObj.toString())
      if (tempTime.isNotEmpty()) {
        try {
          return tempTime.toLong()
        } catch (error: NumberFormatException) {
          return null
        }
      }
    }
    return null
  }

  /**
   * Passing true schedules alarms for every ongoing task whatever its stored status; any exception
   * stops the loop for the remaining tasks and is reported once.
   */
  fun updateAllTaskNotifs(context: Context) {
    try {
      DebugLog.logDebug(TAG, "updateAlartTaskNotif", "check all task")
      val listTasks = ControllerDb.readOngoingTasks()
      for (mapTask in listTasks) {
        updateTaskNotif(context, mapTask as HashMap<String, Any>, true)
      }
    } catch (error: Exception) {
      AppTools.reportError(context, error.localizedMessage ?: "Alarm Task Notif No Message")
    }
  }

  /**
   * Matches by exact millisecond equality and posts one notification per matching entry across all
   * ongoing tasks. All of them share one id, so with grouping each gets its own child id while the
   * summary under that id is replaced.
   */
  fun showReminderForTime(context: Context, timestamp: Long) {
    val listOfTasks = ControllerDb.readOngoingTasks()
    for (task in listOfTasks) {
      if (!task.containsKey("taskNotificationTimes")) continue
      try {
        val myList = task["taskNotificationTimes"] as List<HashMap<String, Any>>
        for (mapEvent in myList) {
          val notifTimestamp = getNotifTimestamp(mapEvent)
          if (notifTimestamp == null) continue
          if (notifTimestamp == timestamp) {
            // An entry's own message wins; otherwise the organization-wide notification_message is
            // used.
            var notifData =
              if (mapEvent.containsKey("message")) {
                mapEvent["message"]
              } else {
                ControllerDb.readItemOrganization("notification_message")
              }
            val message =
              if (notifData != null) {
                DebugLog.logDebug(TAG, "validateTaskNotif", "raw: $notifData")
                notifData = notifData.toString()
                // The template is resolved against the task id; a null result and a missing
                // message both give an empty body.
                TextFormatter.resolveTemplate(notifData, task["taskId"].toString()) ?: ""
              } else {
                ""
              }

            showNotification(
              context,
              context.getString(R.string.label_task_reminder),
              message,
              1232222,
              NotifType.REMINDER,
              true)
          }
        }
      } catch (error: ClassCastException) {
        continue
      }
    }
  }

  /**
   * Removes every notification this app has posted, including group summaries.
   */
  fun cancelAllNotifs(context: Context) {
    val notifManager =
      context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as
        NotificationManager
    notifManager.cancelAll()
  }

  /**
   * Every condition must hold. The times are compared as strings against
   * DateUtils.formatNowDateTime(), so they order correctly only when both use the same fixed
   * layout. An unassign notification type makes the item inactive whatever its fields say.
   */
  private fun isItemActiveForUser(
    data: HashMap<String, Any>,
    notificationType: String,
    currentUserName: String,
  ): Boolean {
    val itemStartTime = data["itemStartTime"]?.toString().orEmpty()
    val itemEndTime = data["itemEndTime"]?.toString().orEmpty()
    val itemStatus = data["itemStatus"]?.toString().orEmpty()
    val itemBelongsTo = data["itemBelongsTo"]?.toString().orEmpty()
    return itemStartTime.isNotBlank() &&
      itemStartTime <= DateUtils.formatNowDateTime() &&
      itemEndTime.isNotBlank() &&
      itemEndTime >= DateUtils.formatNowDateTime() &&
      notificationType != "item-update-unassign" &&
      itemStatus == "available" &&
      itemBelongsTo.isNotBlank() &&
      currentUserName.isNotBlank() &&
      itemBelongsTo == currentUserName
  }

  /**
   * The preference is written before the broadcast, so a receiver that reads
   * SHARED_NEW_DATA_TASK_DOT_NOTIF sees the new value; pass false to clear the dot.
   * LocalBroadcastManager delivers only inside this process.
   */
  fun sendRedDotBroadcast(context: Context, isShow: Boolean = true) {
    val intent = Intent("INTENT_RECEIVED_RED_DOT")
    val broadcastManager = LocalBroadcastManager.getInstance(context)
    PrefsStore.putBoolean("SHARED_NEW_DATA_TASK_DOT_NOTIF", isShow)
    broadcastManager.sendBroadcast(intent)
  }

  /**
   * The value under key is a JSON string. Jackson maps a JSON object to a LinkedHashMap, which
   * satisfies the HashMap cast. Malformed JSON throws from readValue and is not caught here.
   */
  private fun parseEmbeddedMap(
    data: Map<String, String>?,
    key: String,
  ): HashMap<String, Any>? {
    val json = data?.get(key)
    return if (json != null) {
      val objectMapper = ObjectMapper()
      objectMapper.readValue(json, Map::class.java) as HashMap<String, Any>
    } else {
      null
    }
  }

  /**
   * The task check runs first, so a type containing both words goes to handleTaskPush; for
   * example, item-update-unassign contains only item and reaches handleItemPush. Types containing
   * neither are ignored.
   */
  fun handlePushData(context: Context, data: Map<String, String>) {
    val notificationType = data["notification_type"] ?: ""
    when {
      notificationType.contains("task") -> handleTaskPush(context, data, notificationType)
      notificationType.contains("item") -> handleItemPush(context, data, notificationType)
    }
  }

  private fun handleItemPush(
    context: Context,
    data: Map<String, String>,
    notificationType: String,
  ) {
    // A push without an item field does nothing.
    val item = parseEmbeddedMap(data, "item")
    if (item != null) {
      val currentUserName = PrefsStore.getString2("SHARED_USER_NAME", "")
      if (isItemActiveForUser(item, notificationType, currentUserName)) {
        val desiredVersion = "v2"
        val refId = item["itemRefId"].toString()
        // Asking for v2 makes the callback take its data branch.
        ItemRepository.fetchItem(context, refId, desiredVersion, ItemFetchCallback(desiredVersion, notificationType, currentUserName, context))
      } else {
        // An inactive item is cleared only when it is the one currently held.
        clearItemIfCurrent(context, item)
      }
    }
  }

  /**
   * Carries the push context into the fetch result. Only onSuccess2 acts, so a failed request
   * changes no local state.
   */
  class ItemFetchCallback(
    private val apiVersion: String,
    private val notificationType: String,
    private val userName: String,
    private val context: Context
  ) : RequestCallback {
    override fun onStart() {
    }

    @Suppress("UNCHECKED_CAST")
    override fun  onSuccess2(clazzSimpleName: String, response: String?) {
      val objectMapper = ObjectMapper()
      val mapResponse = objectMapper.readValue(response, Map::class.java) as Map<String, Any?>
      // Status is read from its string form; a missing value gives null and is parsed as false.
      val status = mapResponse["status"].toString().toBoolean()
      // A v1 response holds the item under collection and must contain itemRefId, while a v2
      // response holds it under data.
      if (apiVersion == "v1") {
        val item = mapResponse["collection"] as MutableMap<String, Any?>
        if (status && item.containsKey("itemRefId")) {
          val itemData = item as HashMap<String, Any>
          val isActive =
            isItemActiveForUser(itemData, notificationType, userName)
          val isDeleted =
            item["isDeleted"]?.toString()?.toBoolean() ?: false
          // The fetched copy is checked again, so an item deleted or reassigned since the push is
          // cleared instead of stored.
          if (isActive && !isDeleted) {
            val refId = item["itemRefId"].toString()
            SyncTools.uploadItem(item, refId)
          } else {
            clearItemIfCurrent(context, itemData)
          }
        } else {
          AppTools.showToast(context, "Notif - Error get item (api v1)", 1)
        }
      } else {
        if (status) {
          val item = mapResponse["data"] as MutableMap<String, Any?>
          val itemData = item as HashMap<String, Any>
          val isActive =
            isItemActiveForUser(itemData, notificationType, userName)
          val isDeleted =
            item["isDeleted"]?.toString()?.toBoolean() ?: false
          if (isActive && !isDeleted) {
            val refId = item["itemRefId"].toString()
            SyncTools.uploadItem(item, refId)
          } else {
            clearItemIfCurrent(context, itemData)
          }
        } else {
          AppTools.showToast(context, "Notif - Error get item (api v2)", 1)
        }
      }
    }

    override fun onError(errorMessage: String?, clazzSimpleName: String) {
    }

    override fun onFinish() {
    }
  }

  /**
   * Clears only when the item's ref id equals the one ItemRepository holds; a missing ref id is
   * compared as an empty string. The task sync runs after the clear.
   */
  private fun clearItemIfCurrent(context: Context, data: HashMap<String, Any>) {
    val refId = data["itemRefId"]?.toString().orEmpty()
    if (refId == ItemRepository.getItemRefId()) {
      ControllerDb.clearGlobalItems()
      SyncTools.syncTaskChanges(context)
    }
  }

  private fun handleTaskPush(
    context: Context,
    data: Map<String, String>,
    notificationType: String,
  ) {
    val task = parseEmbeddedMap(data, "task")
    if (task != null) {
      val currentUserName =
        PrefsStore.getString2("SHARED_USER_NAME", "")
      val taskAssignedTo = task["taskAssignedTo"].toString()
      // A blank user always stops here. task-update-unassign skips the assignee check, so it
      // reaches the red dot even when taskAssignedTo names another user; a missing assignee reads
      // as "null".
      if (currentUserName.isBlank() ||
        (notificationType != "task-update-unassign" && currentUserName != taskAssignedTo)
      ) {
        return
      }
    }
    // Without an embedded task the user check above is skipped. task-create and task-update then
    // return, delete and unassign still broadcast, and task-update-assign posts a notification
    // with an empty message.
    when (notificationType) {
      "task-create" -> {
        if (task == null || task.isEmpty()) return
        // tasks created from the mobile app itself are not announced
        if (task["taskCreatedFrom"].toString() == "Mile Mobile") return
        showNewTaskNotif(context, task)
        sendRedDotBroadcast(context)
      }
      "task-delete" ->
        sendRedDotBroadcast(context)
      "task-update" -> {
        if (task == null || task.isEmpty()) return
        updateTask(context, task)
      }
      "task-update-unassign" ->
        sendRedDotBroadcast(context)
      "task-update-assign" -> {
        showNewTaskNotif(context, task)
        sendRedDotBroadcast(context)
      }
    }
  }

  /**
   * A task document of this user's Firestore query that changed (stored like a task-update push)
   * or left it (marked like a task-delete push).
   */
  fun notifyChange(task: Map<String, Any>, type: DocumentChange.Type) {
    val context = PaketDriverV2App.instance
    when (type) {
      DocumentChange.Type.MODIFIED -> updateTask(context, HashMap(task))
      DocumentChange.Type.REMOVED -> sendRedDotBroadcast(context)
      DocumentChange.Type.ADDED -> {}
    }
  }

  /** Marks a notified task as new data: the task lists reload it and the red dot shows. */
  fun storeNotification(context: Context, task: HashMap<String, Any?>) {
    TaskRepository.broadcastTaskChange(context, task["taskId"].toString(), "task-changes")
    sendRedDotBroadcast(context)
  }

  /**
   * The body is the task's flow field, or empty when the task or the field is missing.
   */
  private fun showNewTaskNotif(
    context: Context,
    task: HashMap<String, Any>?,
  ) {
    val message = task?.get("flow") ?: ""
    showNotification(
      context,
      context.getString(R.string.new_task),
      message.toString(),
      123222,
      NotifType.TASK,
      true,
    )
  }

  /**
   * A RuntimeException from creating or starting the ToneGenerator, for example when audio is
   * unavailable, is swallowed.
   */
  private fun playTone(duration: Int) {
    try {
      val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
      tone.startTone(93, duration)
      tone.release()
    } catch (error: RuntimeException) {
      // do nothing
    }
  }

  /**
   * Nothing is shown without a signed-in user name. Tapping opens TaskListActivity with the
   * notification id as an extra.
   */
  fun showNotification(
    context: Context,
    title: String,
    content: String,
    idNotif: Int,
    notificationType: NotifType,
    isHigh: Boolean = false,
    isGroup: Boolean = true,
    isAutoCancel: Boolean = true,
  ) {
    val currentUserName = PrefsStore.getString2("SHARED_USER_NAME", "")
    if (currentUserName.isBlank()) return
    val appContext = context.applicationContext
    // There is one channel and one group per NotifType, so reminders and new-task notifications
    // are grouped and configured apart.
    val notifChannelId = appContext.packageName + "_" + notificationType
    val notificationManager =
      appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val intent = Intent(appContext, TaskListActivity::class.java)
    intent.putExtra("EXTRA_NOTIFICATION_ID", idNotif)
    // Tapping clears the app's existing activity stack and starts TaskListActivity as a new task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // The request code is idNotif, so each notification id keeps its own PendingIntent and extras.
    val pendingIntent =
      PendingIntent.getActivity(
        appContext, idNotif, intent,
        PendingIntent.FLAG_IMMUTABLE)
    val stockMsg = content

    val notifBuilder =
      NotificationCompat.Builder(appContext, notifChannelId)
        .apply {
          setSmallIcon(getNotificationIcon())
          setStyle(NotificationCompat.BigTextStyle().bigText(stockMsg))
          setContentTitle(title)
          setContentText(stockMsg)
          setContentIntent(pendingIntent)
          // This low priority matters only before Android O, where it is overwritten below; from O
          // on, the channel importance governs.
          setPriority(-1)
          setAutoCancel(isAutoCancel)
        }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A channel keeps the importance it was first created with, so isHigh takes effect only on
      // the first call for each NotifType.
      val importance = if (isHigh) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
      val channelName = appContext.getString(appContext.applicationInfo.labelRes)
      val notifChannel =
        NotificationChannel(notifChannelId, "$channelName $notificationType", importance)
      notificationManager.createNotificationChannel(notifChannel)
      if (isGroup) {
        // the notification itself gets a fresh counter id seeded from the time, the group summary takes idNotif
        val groupId = nextChildNotifId.getAndIncrement()
        notifBuilder.setGroup(notifChannelId)
        val summaryNotifBuilder =
          NotificationCompat.Builder(appContext, notifChannelId)
            .apply {
              setSmallIcon(getNotificationIcon())
              setAutoCancel(isAutoCancel)
              setGroup(notifChannelId)
              setGroupSummary(true)
              // With children-only alerting the summary stays silent, so one posting gives one
              // sound.
              setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            }
        // The child is posted before its summary, under the counter id.
        notificationManager.notify(groupId, notifBuilder.build())
        notificationManager.notify(idNotif, summaryNotifBuilder.build())
      } else {
        notificationManager.notify(idNotif, notifBuilder.build())
      }
    } else {
      notifBuilder.setPriority(if (isHigh) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
      notificationManager.notify(idNotif, notifBuilder.build())
    }
  }

  /**
   * Both branches return the launcher icon.
   */
  fun getNotificationIcon(): Int {
    val useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    return if (useWhiteIcon) {
      R.mipmap.ic_launcher
    } else {
      R.mipmap.ic_launcher
    }
  }

  /**
   * The duration is in milliseconds; from O on it plays as one shot at the default amplitude.
   */
  fun vibrate(context: Context, lamanya: Int) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(
        VibrationEffect.createOneShot(lamanya.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
      // deprecated in API 26
      vibrator.vibrate(lamanya.toLong())
    }
  }

  /**
   * Merges a server task into local storage. It is skipped while the main activity is active on
   * this same task for the two listed client names. Otherwise a done status goes to handleDoneTask
   * first, and then four cases follow. A task not stored locally is saved and its alarms set only
   * inside the task window. A stored task outside the window has its alarms cancelled and is
   * overwritten. A stored task inside the window is rewritten only when its local status is
   * ongoing. In all other cases nothing more happens.
   */
  private fun updateTask(context: Context, mapTask: HashMap<String, Any>) {
    val taskId = mapTask["taskId"].toString()
    val status = mapTask["taskStatus"].toString()
    // The client name is lowercased with the default locale before comparison.
    val dataSyncId = DataTools.getClientName().lowercase(Locale.getDefault())
    val clientTaskId = PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
    val mainActivityStatus = PrefsStore.getString2("SHARED_MAINACTIVITY_STATUS", "")
    if (mainActivityStatus == "active" &&
      (taskId == clientTaskId) &&
      (dataSyncId == "northvault" || dataSyncId == "eastguard")
    ) {
      // do nothing
    } else {
      val mapTaskClient = ControllerDb.readTask(taskId)
      val statusClient = mapTaskClient["taskStatus"].toString()
      if (status == "done") {
        SyncTools.handleDoneTask(mapTask, "fcm notification")
      }
      if (mapTaskClient.isEmpty()) {
        // if taskId yang diterima belum ada di db lokal, dan masuk range taskJam Start dan End -
        // maka save lokal.
        // kalau tidak tidak perlu di save lokal.
        if (DataTools.isWithinTaskWindow(mapTask)) {
          // The task is written before broadcasting, so listeners reading storage see the new
          // copy.
          ControllerDb.writeTaskToPapers(mapTask as MutableMap<String, Any?>, taskId, false)
          TaskRepository.broadcastTaskChange(context, taskId, "task-changes")
          sendRedDotBroadcast(context)
          updateTaskNotif(context, mapTask) // set notification
        }
      } else {
        if (!DataTools.isWithinTaskWindow(mapTask)) {
          // outside the task window: drop the local alarms and store the server copy
          CoroutineScope(Dispatchers.Default).launch { cancelTaskAlarms(context, mapTaskClient) }
          ControllerDb.writeTaskToPapers(mapTask as MutableMap<String, Any?>, taskId, false)
          TaskRepository.broadcastTaskChange(context, taskId, "task-changes")
          sendRedDotBroadcast(context)
        } else if (statusClient == "ongoing") {
          // A null result means no write or broadcast happens; otherwise its negation is passed to
          // writeTaskToPapers.
          val isNeedSync = AppTools.isTaskUpdatable(mapTask, dataSyncId)
          if (isNeedSync != null) {
            // Runs with the local copy read before this write, so it can compare old and new
            // notification times.
            CoroutineScope(Dispatchers.IO).launch { syncTaskNotifTimes(context, mapTask, mapTaskClient) }
            ControllerDb.writeTaskToPapers(mapTask as MutableMap<String, Any?>, taskId, !isNeedSync)
            TaskRepository.broadcastTaskChange(context, taskId, "task-changes")
            sendRedDotBroadcast(context)
          }
        }
      }
    }
  }

  /**
   * Lists are compared by content, as List and HashMap equality is element-wise, so identical
   * times do nothing. A server list is stored on its own and then rescheduled from the stored
   * task. A server list that is absent while a local one exists cancels every local alarm.
   */
  private fun syncTaskNotifTimes(
    context: Context,
    mapTask: HashMap<String, Any>,
    mapTaskClient: Map<String, Any?>,
  ) {
    val taskId = mapTask["taskId"].toString()
    try {
      val clientList =
        mapTaskClient["taskNotificationTimes"] as List<HashMap<String, Any>>?
      val serverList =
        mapTask["taskNotificationTimes"] as List<HashMap<String, Any>>?
      if (serverList == clientList) return
      if (serverList != null) {
        val myMap = HashMap<String, Any?>()
        myMap["taskNotificationTimes"] = serverList
        // Only the notification-times field is written. updateTaskNotifById then reads the task
        // back by id, so scheduling uses whatever storage now holds.
        ControllerDb.writeTaskToPapers(myMap, taskId)
        updateTaskNotifById(context, taskId, true)
      } else if (clientList != null) {
        cancelAlarms(context, clientList)
      }
    } catch (error: ClassCastException) {
      // A value that is not a list ends the sync without changes.
      return
    }
  }
}
