/*
 * Background service that watches two remote sources and raises notifications. One is a Firestore
 * query over tasks assigned to the stored user; the other is a Realtime Database path of chat
 * messages whose status is 0. onCreate attaches both listeners and creates the notification
 * channel, and onDestroy detaches both. The Firestore listener skips its first snapshot by way of
 * the firstCreate flag, so only later changes save tasks, post notifications and store them. When
 * the app's task is removed from recents, an alarm restarts the service about one second later.
 */
package app.paket.mile.fcm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock

import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.NotifTools
import app.paket.mile.tools.NotifType

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import app.sync.AppTools
import app.sync.DebugLog
import app.sync.DateUtils
import app.sync.PrefsStore
import app.sync.TextFormatter

class FirebaseService : Service() {

    companion object{
        /**
         * Process-wide value, set to "CHAT_PAGE" just before each chat notification is posted.
         */
        var sharedUserName  = ""
    }
    private var startMode: Int = 0             // indicates how to behave if the service is killed
    private var binder: IBinder? = null        // interface for clients that bind
    private var allowRebind: Boolean = false   // indicates whether onRebind should be used
    /**
     * Stays true until the Firestore listener receives its first snapshot. That initial snapshot
     * reports the documents already matching the query, and it is skipped.
     */
    private var firstCreate = true


    /**
     * Kept as fields so onDestroy can detach the same listener and registration that onCreate
     * attached.
     */
    private lateinit var databaseReference: DatabaseReference
    private lateinit var childEventListener: ChildEventListener
    private var firestoreRegistration: ListenerRegistration? = null

    init {
        // Created on the constructing thread's looper; the instance is not kept
        Handler()
    }

    /**
     * This runs on every onCreate. Creating a channel whose id already exists keeps that channel's
     * importance.
     */
    private fun createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Courier App"
            val description = "Courier App B2B Super APP"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("IdPaketMile", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns startMode, which stays at its initial value because nothing assigns it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return startMode
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Schedules a one-shot PendingIntent that starts this service again after the app's task is
     * removed. ELAPSED_REALTIME measures time since boot and does not wake the device.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val restartServiceIntent = Intent(applicationContext, FirebaseService::class.java).also {
            it.setPackage(packageName)
        };

        val restartServicePendingIntent = PendingIntent.getService(
            applicationContext,
            1,
            restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT
        );
        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        // The trigger is one second from now; for example, at elapsedRealtime 50000 ms it fires at
        // 51000 ms.
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        );

        super.onTaskRemoved(rootIntent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // All clients have unbound with unbindService()
        return allowRebind
    }

    override fun onRebind(intent: Intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    /**
     * firstCreate is reset before setupFirestore attaches its listener, so this instance skips its
     * own first snapshot.
     */
    override fun onCreate() {
        firstCreate = true
        val uid = PrefsStore.getString("SHARED_USER_NAME_FIREBASE", "");
        // The stored name is reduced to letters and digits. That stripped id is both a path
        // segment and the value onChildAdded compares each sender against.
        val firebaseUserId = TextFormatter.stripNonAlphanumeric(uid);
        val chatId = TextFormatter.stripNonAlphanumeric(DataTools.getChatGroupId())

        setupFirestore()

        val firebaseDatabase = FirebaseDatabase.getInstance()
        // Listens under chat/<chatId>/<firebaseUserId>/messages. For example, group "g1" and user
        // "ann" give chat/g1/ann/messages.
        databaseReference = firebaseDatabase.reference.child("chat")
            .child(chatId)
            .child(firebaseUserId)
            .child("messages")

        //add listeners

        childEventListener = object : ChildEventListener {
            // Called once for each child already matching the query when the listener attaches,
            // and again for each child added later. Messages that already have status 0 therefore
            // notify too.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val json = dataSnapshot.value
                // A null snapshot value becomes an empty map. fromUsername is then null, which
                // differs from the id, so a notification is still posted, with an empty body.
                val chatMap: Map<String, Any> = (json as Map<String, Any>?) ?: mapOf()
                val fromUsername = chatMap["fromUsername"] as String?
                if(fromUsername != firebaseUserId){
                    sharedUserName = "CHAT_PAGE"
                    NotifTools.showNotification(applicationContext,"New Message from ${chatMap["fromName"] as String?}",chatMap["value"] as String? ?: "",12322,
                        NotifType.CHAT, true)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot,
                                      previousChildKey: String?) {
                //occurs when change position of a child
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        createNotificationChannel2()
        // Only children whose status equals 0 are delivered to the listener.
        val myQuery = databaseReference
            .orderByChild("status")
            .equalTo(0.0)
        myQuery
            .removeEventListener(childEventListener)
        myQuery
            .addChildEventListener(childEventListener)
    }
    /**
     * Matches tasks assigned to the stored user, not deleted, in the stored organization, with
     * taskEndTime at or after the current time string. The range filter and the first orderBy use
     * the same field, as Firestore requires for an inequality filter. The cutoff is computed once,
     * when the query is built, and is not refreshed afterwards.
     */
    private fun setupFirestore() {
        val uid = PrefsStore.getString("SHARED_USER_NAME_FIREBASE", "");
        val organizationId = PrefsStore.getString("SHARED_ORG_ID", "")
        //real time listener
        val instance = FirebaseFirestore.getInstance()
        val collection = instance.collection("task")

        val query = collection
            .whereEqualTo("taskAssignedTo", uid)
            .whereEqualTo("isDeleted", false)
            .whereEqualTo("organization_id", organizationId)
            .whereGreaterThanOrEqualTo("taskEndTime", DateUtils.currentDateFull())
            .orderBy("taskEndTime")
            .orderBy("taskOrder")

        firestoreRegistration = query
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    DebugLog.log("FirebaseService","setupFirestore","firstCreate: ${firstCreate}")
                    // The first event only clears firstCreate; its documents are neither saved nor
                    // notified.
                    if(!firstCreate){
                        DebugLog.log("FirebaseService","setupFirestore","snapShot.documentChanges.size: ${snapshot?.documentChanges?.size}")
                        // A null snapshot, as can come with an error, yields no changes.
                        for (docChange in snapshot?.documentChanges.orEmpty()) {
                            DebugLog.log("FirebaseService","setupFirestore","docChange.type: ${docChange.type}")
                            val snapDoc = docChange.document
                            val doc = snapDoc.data
                            when (docChange.type) {
                                DocumentChange.Type.ADDED -> {
                                    val mId = doc["taskId"].toString()
                                    DebugLog.log("FirebaseService","setupFirestore","KEY_TASK_START: ${doc["taskStartTime"]}, DateUtils.currentDateFUll: ${DateUtils.currentDateFull()}")

                                    // Only tasks not yet in the local database are saved. The
                                    // notification and stored notification below happen for every
                                    // ADDED change, including tasks already known.
                                    if (!ControllerDb.containsTask(mId)) {
                                        // The organization setting taskOnDate defaults to "false"
                                        // when absent. Only the string "true", in any letter case,
                                        // converts to true.
                                        val dontShowTaskOnNonTaskDate: Any = ControllerDb.readItemOrganization(
                                            "taskOnDate")?: "false"
                                        // TaskSaveCallback writes the task locally after the save,
                                        // and marks it comingSoon if the save failed.
                                        AppTools.saveTask(doc, dontShowTaskOnNonTaskDate.toString().toBoolean(), TaskSaveCallback(doc, mId))
                                    }
                                    NotifTools.showNotification(applicationContext,"NEW TASK",doc["flow"].toString(),123222,NotifType.TASK)
                                    // doc must actually be a HashMap for this cast to succeed.
                                    NotifTools.storeNotification(applicationContext, doc as HashMap<String, Any?>)
                                }

                                // Modified tasks are passed on and stored as notifications but not
                                // saved locally here. Removed tasks are only passed on.
                                DocumentChange.Type.MODIFIED -> {
                                    NotifTools.notifyChange(doc.toMap(), DocumentChange.Type.MODIFIED)
                                    NotifTools.storeNotification(applicationContext, doc as HashMap<String, Any?>)
                                }

                                DocumentChange.Type.REMOVED -> {
                                    NotifTools.notifyChange(doc.toMap(), DocumentChange.Type.REMOVED)
                                }
                            }
                        }
                    }else{
                        firstCreate = false
                    }
                }
            })

    }
    override fun onDestroy() {
        // Stops the Firestore task updates and the chat message listener.
        firestoreRegistration?.remove()
        // The query rebuilt here uses the same status == 0 filter as the one the chat listener was
        // added to in onCreate.
        databaseReference
            .orderByChild("status")
            .equalTo(0.0)
            .removeEventListener(childEventListener)
    }
}
