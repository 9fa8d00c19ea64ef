/*
 * Drives OGRunTrackerService under Robolectric by broadcasting prefixed actions to it, then checks
 * the run tracker manager's fields, the saved workout file and the broadcasts sent back. Time
 * moves only when the main looper is idled, which fires the tracker's one-second timer ticks,
 * while location fixes are fed straight into the manager's location callback. Receivers registered
 * through listen collect every reply for one action so each test can inspect them afterwards.
 */
package life.ongo.android.app.services.android

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.speech.tts.TextToSpeech

import app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.R

import com.google.android.gms.location.LocationResult

import java.io.File
import java.time.Duration

import life.ongo.android.app.managers.RunTrackerRunType
import life.ongo.android.app.managers.RunTrackerState
import life.ongo.android.app.models.local.run_tracker.RunTrackerPresenter
import life.ongo.android.app.models.local.run_tracker.RunTrackerTrackSessionMetaData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Robolectric supplies Android classes, shadows and a controllable main looper so the service runs
 * on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class OGRunTrackerServiceTest {

    /**
     * Every action name is appended to this prefix, so send and listen only need the short suffix.
     */
    private val prefix = "app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_"
    /**
     * JUnit builds a new test object for each test, so each test gets its own controller and
     * service.
     */
    private val controller = Robolectric.buildService(OGRunTrackerService::class.java)
    private val service get() = controller.get()
    private val manager get() = service.getRunTrackerManager()
    /**
     * FileManager puts files under filesDir, then the folder name, then the file name, so this is
     * where each snapshot from the manager's update lands.
     */
    private val savedWorkout get() = File(service.filesDir, "RUN_TRACKER/runTrackerSavedWorkout")

    /**
     * Runs main looper work due within the given seconds while advancing the Robolectric clock;
     * with no argument it only drains what is already due, such as broadcast deliveries.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // Creates the service and gives it a start command, as the host does
    private fun start(intent: Intent = Intent()) {
        controller.create()
        service.onStartCommand(intent, 0, 1)
        idle()
    }

    private fun startRun() {
        start()
        // Moves the manager to Running, which starts its one-second timer from the current
        // secondsElapsed.
        send("TRANSITION_RUNNING")
    }

    /**
     * Broadcasts each action in turn and idles after each, so one is handled before the next is
     * sent; the same intent is reused with only its action replaced, so any extras go with every
     * action.
     */
    private fun send(vararg actions: String, intent: Intent = Intent()) = actions.forEach {
        service.sendBroadcast(intent.setAction(prefix + it).setPackage(service.packageName))
        idle()
    }

    /**
     * The list fills only with intents broadcast after this call, so a listener must be set up
     * before the actions it should catch.
     */
    private fun listen(action: String) = ArrayList<Intent>().also { received ->
        service.application.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, IntentFilter(prefix + action), Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Only latitude is set and longitude stays 0, so 0.0009 degrees of latitude is about 100
     * metres between fixes.
     */
    private fun fix(latitude: Double) {
        manager.onLocationResult(LocationResult.create(listOf(Location("gps").also { it.latitude = latitude })))
        idle()
    }

    /**
     * Unmarshall leaves the read position past the data, so setDataPosition(0) rewinds before
     * createFromParcel reads the fields in order.
     */
    private fun unmarshall(bytes: ByteArray) = Parcel.obtain().run {
        unmarshall(bytes, 0, bytes.size)
        setDataPosition(0)
        RunTrackerPresenter.CREATOR.createFromParcel(this)
    }

    /**
     * The !! fails the test at once if a broadcast lacks the presenter extra.
     */
    private fun presenter(intent: Intent) = intent.getParcelableExtra<RunTrackerPresenter>("presenter")!!

    /**
     * Builds a start intent carrying session metadata under the key metaData.
     */
    private fun metaData(sessionId: String) = Intent().putExtra("metaData", RunTrackerTrackSessionMetaData(sessionId))

    @Test
    fun startsInForegroundWithWakeLockAndReceivers() {
        controller.create()
        // The wake lock is already held once onCreate returns, before any start command.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification uses id 1 and shows the Ready title while no run has
        // started.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Run Tracking: Ready", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Waiting to start.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertNotNull(service.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("runTracking"))
        // Receivers are live straight after onCreate, with no start command needed.
        send("TRANSITION_RUNNING")
        assertEquals(RunTrackerState.Running, manager.runTrackerState)
    }

    @Test
    fun destroyReleasesWakeLockAndReceivers() {
        // After destroy the wake lock is released and the Running broadcast has no effect, so the
        // manager stays Idle.
        controller.create().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        send("TRANSITION_RUNNING")
        assertEquals(RunTrackerState.Idle, manager.runTrackerState)
    }

    @Test
    fun metaDataIsKeptAndSentWithThePresenter() {
        val updates = listen("PRESENTER_UPDATE")
        start(metaData("first"))
        // A second start command with other metadata does not replace the first, so only the first
        // session id is kept.
        service.onStartCommand(metaData("second"), 0, 2)
        send("TRANSITION_RUNNING")
        assertEquals("first", manager.metaData?.sessionId)
        // The broadcast snapshot carries the same metadata, since each update copies metaData into
        // it.
        assertEquals("first", presenter(updates.last()).metaData?.sessionId)
    }

    @Test
    fun savedWorkoutIsRestoredByState() {
        for (state in listOf(RunTrackerState.Running, RunTrackerState.Paused, RunTrackerState.Finished)) {
            val parcel = Parcel.obtain()
            // Each snapshot holds one fix in a closed segment and one in the open segment, with 10
            // seconds and 25 metres, so a restored manager should report 2 fixes in total.
            RunTrackerPresenter(state, RunTrackerRunType.Treadmill, listOf(listOf(Location("gps"))),
                listOf(Location("gps")), 10.0, 25.0, RunTrackerTrackSessionMetaData("saved")).writeToParcel(parcel, 0)
            // A fresh service per state, held in a local that shadows the class's service getter,
            // so each restore starts from a new manager.
            val service = Robolectric.buildService(OGRunTrackerService::class.java).create().get()
            // The snapshot is round-tripped through bytes first, so the service gets an object
            // rebuilt the same way as from the saved file.
            service.onStartCommand(Intent().putExtra("savedWorkout", unmarshall(parcel.marshall())), 0, 1)
            // idle(2) lets two timer ticks fire, so a restored Running run reads 10 + 2 = 12
            // seconds.
            idle(2)
            // A Running run goes on counting time
            val seconds = if (state == RunTrackerState.Running) 12.0 else 10.0
            with(service.getRunTrackerManager()) {
                // One string compares all restored fields at once, so a failure shows every value
                // together.
                assertEquals("$state Treadmill 2 $seconds 25.0 saved", "$runTrackerState $runType " +
                    "${(locationSegments.flatten() + currentSegmentLocations).size} $secondsElapsed $distanceTraveled ${metaData?.sessionId}")
            }
        }
    }

    @Test
    fun runningCountsTimeAndDistance() {
        startRun()
        // Three ticks give exactly 3.0, since each tick counts whole seconds from the timer's
        // start; the fixes that follow add no time.
        idle(3)
        fix(50.0)
        // The first fix adds nothing as the segment was empty; the second adds its distance from
        // the first, about 100 metres, allowed within one metre.
        fix(50.0009)
        assertEquals(3.0, manager.secondsElapsed, 0.0)
        assertEquals(2, manager.currentSegmentLocations.size)
        assertEquals(100.0, manager.distanceTraveled, 1.0)
    }

    @Test
    fun pauseStopsTimeAndClosesTheSegment() {
        startRun()
        fix(50.0)
        idle(2)
        // Pausing after two ticks stops the timer and moves the one fix into locationSegments.
        send("TRANSITION_PAUSED")
        idle(2)
        // The two idle seconds while Paused add nothing.
        assertEquals(2.0, manager.secondsElapsed, 0.0)
        send("TRANSITION_RUNNING")
        // Resuming opens a new segment, so the fix at 50.01, over a kilometre away, adds no
        // distance: the leg across the pause is never counted.
        fix(50.01)
        assertEquals(listOf(1, 1), manager.locationSegments.map { it.size } + manager.currentSegmentLocations.size)
        assertEquals(0.0, manager.distanceTraveled, 0.0)
    }

    @Test
    fun finishStopsTime() {
        startRun()
        idle(2)
        // Finished cancels the timer as Paused does, so the later two seconds are not counted.
        send("TRANSITION_FINISHED")
        idle(2)
        assertEquals(RunTrackerState.Finished, manager.runTrackerState)
        assertEquals(2.0, manager.secondsElapsed, 0.0)
    }

    @Test
    fun quitResetsTheRunAndStops() {
        startRun()
        fix(50.0)
        send("TRANSITION_PAUSED")
        // Each change rewrites the saved workout, so after the pause the file holds a Paused
        // snapshot.
        assertEquals(RunTrackerState.Paused, unmarshall(savedWorkout.readBytes()).runTrackerState)
        // Quitting deletes the saved file, shuts down text-to-speech, resets the manager and stops
        // the service.
        send("QUIT_RUN_TRACKER")
        assertFalse(savedWorkout.exists())
        assertTrue(shadowOf(manager.audioUtils.textToSpeech).isShutdown)
        with(manager) {
            // No state, type, time, distance or fix survives the quit.
            assertEquals("Idle None 0.0 0.0 []", "$runTrackerState $runType $secondsElapsed $distanceTraveled ${locationSegments + currentSegmentLocations}")
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun userLocationIsSentOnceThereIsAFix() {
        val replies = listen("LOCATION_UPDATE")
        start()
        send("REQUEST_USER_LOCATION")
        // With no fix yet a location request gets no reply at all, not an empty one.
        assertTrue(replies.isEmpty())
        fix(50.0)
        send("REQUEST_USER_LOCATION")
        // After a fix the request is answered once, carrying that fix under lastLocation.
        assertEquals(50.0, replies.single().getParcelableExtra<Location>("lastLocation")!!.latitude, 0.0)
    }

    @Test
    fun muteSilencesCuesUntilUnmuted() {
        start()
        val tts = shadowOf(manager.audioUtils.textToSpeech)
        // Nothing is spoken before the engine has been initialized
        send("TRANSITION_RUNNING")
        // Init is reported by hand afterwards, so the Running cue sent before it was dropped, not
        // queued.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The first mute request turns sound off, so the Paused cue is silent.
        send("REQUEST_MUTE_VOLUMN", "TRANSITION_PAUSED")
        assertTrue(tts.spokenTextList.isEmpty())
        // A second mute request turns sound back on, so only the Running cue sent after it is
        // spoken: the action toggles.
        send("REQUEST_MUTE_VOLUMN", "TRANSITION_RUNNING")
        assertEquals(listOf("Run started"), tts.spokenTextList)
    }

    @Test
    fun currentRunIsSentOnceThereIsAPresenter() {
        val updates = listen("PRESENTER_UPDATE")
        start()
        send("REQUEST_CURRENT_RUN")
        // Before any transition nothing has been published, so the request gets no reply.
        assertTrue(updates.isEmpty())
        send("TRANSITION_FINISHED")
        // Drops the update the Finished transition itself sent, so the next check sees only the
        // reply to the request.
        updates.clear()
        send("REQUEST_CURRENT_RUN")
        assertEquals(RunTrackerState.Finished, presenter(updates.single()).runTrackerState)
    }

    @Test
    fun runTypeFollowsTheApp() {
        start()
        // The type can be switched both ways without starting a run.
        send("SET_TREADMILL_TYPE")
        assertEquals(RunTrackerRunType.Treadmill, manager.runType)
        send("SET_RUNNING_TYPE")
        assertEquals(RunTrackerRunType.Running, manager.runType)
    }

    @Test
    fun treadmillUpdateCompletesTheRun() {
        startRun()
        // The treadmill totals replace the counted time and distance outright: 600 seconds and
        // 1500 metres.
        send("UPDATE_TREADMILL_ACTION", intent = Intent().putExtra("treadmillDuration", 600.0).putExtra("treadmillDistance", 1500.0))
        assertEquals(600.0, manager.secondsElapsed, 0.0)
        assertEquals(1500.0, manager.distanceTraveled, 0.0)
        // The update also completes the run, which deletes the saved workout and stops the
        // service.
        assertEquals(RunTrackerState.Completed, manager.runTrackerState)
        assertFalse(savedWorkout.exists())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun changesReachTheApp() {
        val updates = listen("PRESENTER_UPDATE")
        startRun()
        // Starting the run alone publishes a Running snapshot.
        assertEquals(RunTrackerState.Running, presenter(updates.last()).runTrackerState)
        fix(50.0)
        // Each fix while Running publishes again, so the latest broadcast shows the one fix in the
        // open segment.
        assertEquals(1, presenter(updates.last()).currentSegmentLocations.size)
    }
}
