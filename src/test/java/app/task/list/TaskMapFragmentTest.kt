package app.task.list

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.backend.Backend
import app.map.task.TaskMapManager
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.tools.ControllerDb
import app.sync.DateUtils
import app.sync.PrefsStore
import com.google.android.gms.internal.maps.zzk
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.maps.zzaj
import com.google.android.gms.maps.model.Marker
import com.google.android.material.chip.Chip
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Map of tasks. Google's map renderer comes with Play services on the device and can't load
 * here: [Renderer] stands in for it, keeping every call the app makes on the map.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskMapFragmentTest {
    /** Play services' map renderer: answers each delegate call with another recorder, keeps the calls. */
    class Renderer {
        val calls = mutableListOf<Pair<String, List<Any?>>>()

        @Suppress("UNCHECKED_CAST")
        fun <T> of(type: Class<T>, drawn: MarkerOptions? = null): T =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                val given = args.orEmpty().toList()
                calls.add(method.name to given)
                when (method.returnType) {
                    LatLng::class.java -> drawn?.position
                    String::class.java -> drawn?.snippet
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    Float::class.javaPrimitiveType -> 0f
                    else -> if (method.returnType.isInterface) of(method.returnType, given.firstOrNull() as? MarkerOptions ?: drawn) else null
                }
            } as T

        /** What the map shows now: the first arguments of the named calls since the map was last cleared. */
        fun drawn(name: String) = calls.drop(calls.indexOfLast { it.first == "clear" } + 1).filter { it.first == name }.map { it.second[0] }

        /** Play services sets up the icon and camera factories as the map view is made. */
        init {
            BitmapDescriptorFactory.zza(of(zzk::class.java))
            CameraUpdateFactory.zza(of(ICameraUpdateFactoryDelegate::class.java))
        }

        fun map() = GoogleMap(of(IGoogleMapDelegate::class.java))
    }

    private val backend = Backend.start(0)

    @Before
    fun logIn() {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        LoggedIn.start(backend)
    }

    private var home: ActivityController<TaskListActivity>? = null

    /** The home goes as Android ends it, so its receivers don't outlive the test. */
    @After
    fun stop() {
        home?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /** Home in map mode (view mode 3) after a login: the map fragment fetches today's tasks. */
    private fun openMap(renderer: Renderer): TaskMapFragment {
        PrefsStore.putInt("SHARED_TASK_VIEW_MODE", 3)
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().also { home = it }.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentMain) as TaskMapFragment
        fragment.onMapReady(renderer.map())
        return fragment
    }

    @Test
    fun seedTasksShowAsNumberedMarkersJoinedByTheDrivingRoute() {
        // The office adds a stop open for the rest of the day, so two or more stops make a route.
        LoggedIn.send("task", JSONObject().put("flow", "Delivery").put("taskTitle", "Parcel to Jl. Thamrin 3").put("taskLocationExpected", "-6.19,106.823"))
        val renderer = Renderer()
        val map = openMap(renderer)
        shadowOf(map.requireActivity()).clickMenuItem(R.id.menu_refresh_task)
        LoggedIn.await { renderer.drawn("addPolyline").isNotEmpty() }
        assertEquals("driver1", ControllerDb.readGlobalItem("itemBelongsTo"))

        // t1's window (08:00-12:00) decides whether it is still ongoing; the other two stay open.
        val stops = ControllerDb.readTaskListOngoing().map { it["taskLocationExpected"].toString().split(",").let { (lat, lng) -> LatLng(lat.toDouble(), lng.toDouble()) } }
        val markers = renderer.drawn("addMarker").map { it as MarkerOptions }
        assertEquals(stops, markers.map { it.position })
        assertEquals((1..stops.size).map { "$it" }, markers.map { it.snippet })
        // The routing server answers [lng, lat] points, a leg from each stop to the next; the route runs through the stops in task order.
        val legs = stops.zipWithNext().flatMap { it.toList() }
        assertEquals(legs, (renderer.drawn("addPolyline").single() as PolylineOptions).points)
        assertEquals(legs, ControllerDb.readPolylineSource()!!.points)
        assertEquals(listOf(stops[0], 16f), renderer.calls.last { it.first == "newLatLngZoom" }.second)
    }

    /** The metro organization's data makes its home the map, which marks each task of its user's day; demo's list stays. */
    @Test
    fun theMapOrganizationsUserGetsTheMapHome() {
        LoggedIn.start(backend, "rider1@metro.test", "secret4", org = "metro")
        LoggedIn.send("task", JSONObject().put("flow", "Delivery").put("taskTitle", "Parcel to Jl. Sabang 2").put("taskLocationExpected", "-6.18,106.82"))
        LoggedIn.send("task", JSONObject().put("flow", "Delivery").put("taskTitle", "Parcel to Jl. Cikini 4").put("taskLocationExpected", "-6.19,106.84"))
        LoggedIn.withOrgData()
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        val renderer = Renderer()
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().also { home = it }.get()
        (activity.supportFragmentManager.findFragmentById(R.id.fragmentMain) as TaskMapFragment).onMapReady(renderer.map())
        LoggedIn.await { renderer.drawn("addMarker").size == 2 }

        assertEquals(listOf(LatLng(-6.18, 106.82), LatLng(-6.19, 106.84)), renderer.drawn("addMarker").map { (it as MarkerOptions).position })
        LoggedIn.start(backend)
        LoggedIn.withOrgData()
        assertEquals(1, PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 0))
    }

    private val placeA = LatLng(-6.1, 106.1)
    private val placeB = LatLng(-6.3, 106.3)

    /** A task of driver1's as the task fetch stores it, open all day, at "lat,lng" (blank: unlocated). */
    private fun task(id: String, status: String, at: String) = ControllerDb.writeTaskToPapers(mutableMapOf(
        "taskId" to id, "flow" to "Delivery", "taskTitle" to id.uppercase(), "taskStatus" to status, "isDeleted" to false,
        "taskAssignedTo" to "driver1", "taskSharedTo" to listOf("driver1"), "taskStartTime" to DateUtils.startOfDayString(),
        "taskEndTime" to DateUtils.endOfDayString(), "taskLocationExpected" to at), id)

    @Test
    fun markersGroupTasksByPlaceAndATapShowsThatPlacesSummary() {
        task("a1", "ongoing", "-6.1,106.1")
        task("a2", "ongoing", "-6.1,106.1")
        task("b1", "ongoing", "-6.3,106.3")
        task("d1", "done", "-6.4,106.4")
        task("u1", "ongoing", "")
        val renderer = Renderer()
        val map = openMap(renderer)
        val view = map.requireView()
        assertEquals("Unlocated (1)", "${view.findViewById<Chip>(R.id.chip_unlocated).text}")
        val markers = renderer.drawn("addMarker").map { it as MarkerOptions }
        // Ongoing places are numbered in task order, a shared place with each number; a done place shows its title.
        assertEquals(listOf(placeA to "1,2", placeB to "3", LatLng(-6.4, 106.4) to "D1"), markers.map { it.position to it.snippet })

        map.onMarkerClicked(Marker(renderer.of(zzaj::class.java, markers[0])))
        assertEquals("-6.1, 106.1", "${view.findViewById<TextView>(R.id.tv_point_title).text}")
        assertEquals("ongoing (2)", "${view.findViewById<Chip>(R.id.chip_task_ongoing).text}")
        assertEquals("contain ongoing tasks in position 1 and 2", "${view.findViewById<TextView>(R.id.tv_ongoing_positions).text}")
        assertEquals(View.GONE, view.findViewById<Chip>(R.id.chip_task_detail).visibility)
        assertEquals(2, view.findViewById<RecyclerView>(R.id.rv_task_summary).adapter!!.itemCount)

        map.onMarkerClicked(Marker(renderer.of(zzaj::class.java, markers[2])))
        assertEquals(View.GONE, view.findViewById<Chip>(R.id.chip_task_ongoing).visibility)
        assertEquals("done (1)", "${view.findViewById<Chip>(R.id.chip_task_detail).text}")
        assertEquals(1, view.findViewById<RecyclerView>(R.id.rv_task_summary).adapter!!.itemCount)
    }

    /** Two done tasks at one place and no other done stop: the done chip moves the camera there. */
    @Test
    fun theDoneChipMovesTheCameraToTheOnlyDonePlace() {
        task("d1", "done", "-6.4,106.4")
        task("d2", "done", "-6.4,106.4")
        val renderer = Renderer()
        val view = openMap(renderer).requireView()
        val before = renderer.calls.size
        view.findViewById<Chip>(R.id.chip_done_detail).performClick()
        assertEquals(listOf(LatLng(-6.4, 106.4), 16f), renderer.calls.drop(before).single { it.first == "newLatLngZoom" }.second)
    }

    /** Leaving the map home before the refreshed tasks arrive crashes nothing, and the tasks are still stored. */
    @Test
    fun tasksRefreshedAfterTheHomeIsLeftAreStillStored() {
        val map = openMap(Renderer())
        shadowOf(map.requireActivity()).clickMenuItem(R.id.menu_refresh_task)
        home!!.pause().stop().destroy()
        home = null
        LoggedIn.await { ControllerDb.readTaskListOngoing().isNotEmpty() }
        assertTrue(ControllerDb.readTaskListOngoing().isNotEmpty())
    }

    @Test
    fun theCachedRouteServesWhileTheStopsHoldAndANewStopAsksForAnother() {
        task("a1", "ongoing", "-6.1,106.1")
        task("b1", "ongoing", "-6.3,106.3")
        val cached = PolylineOptions().add(placeA, LatLng(-6.2, 106.2), placeB)
        ControllerDb.writeMarkerOngoingOrder(mutableListOf(placeA, placeB))
        ControllerDb.writePolylineSource(cached)
        backend.stop()
        val renderer = Renderer()
        openMap(renderer)
        assertEquals(cached.points, (renderer.drawn("addPolyline").single() as PolylineOptions).points)

        // A task pushed to the device at a new place: the stops change, the cached route goes and
        // the routing server (down) is asked again.
        task("c1", "ongoing", "-6.5,106.5")
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(Intent("task-changes").putExtra("EXTRA_TASK_ID", "c1"))
        LoggedIn.await { ShadowToast.getTextOfLatestToast()?.startsWith("Failed to generate route.") == true }
        assertEquals(listOf(placeA, placeB, LatLng(-6.5, 106.5)), renderer.drawn("addMarker").map { (it as MarkerOptions).position })
        assertTrue(renderer.drawn("addPolyline").isEmpty())
        assertEquals(null, ControllerDb.readPolylineSource())
    }

    @Test
    fun routeAnswersAreReadAsLngLatAcrossLegsAndAnAnswerWithoutRoutesKeepsTheLastRoute() {
        val model = TaskMapManager()
        fun leg(vararg at: List<Double>) = mapOf("steps" to listOf(mapOf("intersections" to at.map { mapOf("location" to it.toMutableList()) }.toMutableList())).toMutableList())
        model.applyRoute(mapOf("routes" to mutableListOf(mapOf("legs" to mutableListOf(leg(listOf(106.1, -6.1)), leg(listOf(106.2, -6.2), listOf(106.3, -6.3)))))))
        val route = listOf(placeA, LatLng(-6.2, 106.2), placeB)
        assertEquals(route, model.routeOptions!!.points)
        model.applyRoute(mapOf("code" to "NoRoute", "routes" to mutableListOf<Any>()))
        assertEquals(route, ControllerDb.readPolylineSource()!!.points)
    }
}
