/*
 * Runs a foreground service that owns one RunTrackerManager for the life of a run, feeds it
 * high-accuracy location updates and drives it from in-app broadcasts. onCreate builds the manager
 * from the application's providers, takes a partial wake lock, registers one non-exported receiver
 * per action, starts location updates with the manager as the callback, and goes foreground.
 * onStartCommand can seed session metadata or restore a saved workout into the manager and resume
 * its state. Receivers turn broadcasts into manager calls or field changes, and replies go out as
 * package-scoped broadcasts. onDestroy undoes the setup from onCreate.
 */
package life.ongo.android.app.services.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.speech.tts.TextToSpeech

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.R

import com.google.android.gms.location.LocationRequest

import life.ongo.android.app.OGApplication
import life.ongo.android.app.managers.RunTrackerManager
import life.ongo.android.app.managers.RunTrackerRunType
import life.ongo.android.app.managers.RunTrackerState
import life.ongo.android.app.models.local.run_tracker.RunTrackerPresenter
import life.ongo.android.app.models.local.run_tracker.RunTrackerTrackSessionMetaData
import life.ongo.android.app.utils.file.OGFolder

class OGRunTrackerService : LifecycleService() {

    /**
     * The id passed to startForeground; stopForeground(true) in onDestroy removes the notification
     * it shows.
     */
    private val serviceNotificationId = 1

    /**
     * Assigned in onCreate and read by onStartCommand and every receiver. Touching it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var runTrackerManager: RunTrackerManager

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()

        // Setup Dependency Injection
        val component = OGApplication.getApp()

        runTrackerManager = RunTrackerManager(
            component.fusedLocationClientProvider.get(),
            component.sessionManager(),
            component.settingsManagerProvider.get(),
            component.ogBluetoothHeartMonitorSessionManagerProvider.get(),
            component.fileManagerProvider.get(),
            component.contextProvider.get())

        // Acquire a wake lock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen is off, so timing and
        // location handling continue during the run.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ogruntrackerservice:wakelock")
        // There is no timeout, so the lock stays held until onDestroy releases it.
        wakeLock?.acquire()

        // Setup handlers for different actions
        registerAppReceiver(runningReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_TRANSITION_RUNNING") })
        // Each filter holds a single action. registerAppReceiver registers every receiver as not
        // exported.
        registerAppReceiver(pausedReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_TRANSITION_PAUSED") })
        registerAppReceiver(finishedReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_TRANSITION_FINISHED") })
        registerAppReceiver(quitReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_QUIT_RUN_TRACKER") })
        registerAppReceiver(locationRequestReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_REQUEST_USER_LOCATION") })
        registerAppReceiver(muteReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_REQUEST_MUTE_VOLUMN") })
        registerAppReceiver(currentRunReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_REQUEST_CURRENT_RUN") })
        registerAppReceiver(treadmillTypeReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_SET_TREADMILL_TYPE") })
        registerAppReceiver(runningTypeReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_SET_RUNNING_TYPE") })
        registerAppReceiver(treadmillUpdateReceiver, IntentFilter().apply { addAction("app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_UPDATE_TREADMILL_ACTION") })

        // Prepare to listen for location updates
        val locationListener = TrackingUtils(this)
        // Requests a fix about every 3000 ms at high accuracy. setWaitForAccurateLocation(true)
        // holds back the first update until an accurate fix is available.
        val request = LocationRequest()
        request.setWaitForAccurateLocation(true)
        request.interval = 3000L
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // The manager itself is the location callback; updates arrive on the current thread's looper
        runTrackerManager.fusedLocationClient.requestLocationUpdates(request, runTrackerManager, null)
        // The presenter is observed with the service as lifecycle owner. TrackingUtils gets each
        // new value, and the observer is removed automatically when the service is destroyed.
        runTrackerManager.presenter.observe(this, locationListener)

        // "runTracking" is the channel id. On Android 8 and later, a channel with this id must
        // exist for the notification to be shown.
        val notificationBuilder = NotificationCompat.Builder(this, "runTracking")
            .setContentTitle("Run Tracking: Ready")
            .setContentText("Waiting to start.")
            .setSmallIcon(R.mipmap.ic_launcher)

        // Promotes the service to the foreground with an ongoing notification. Tracking runs
        // outside any visible screen, so this needs to happen in onCreate.
        startForeground(serviceNotificationId, notificationBuilder.build())
    }

    override fun onDestroy() {
        super.onDestroy()

        // Release our wake lock
        if (wakeLock?.isHeld == true) {
            // The isHeld check is needed because releasing a wake lock that is not held throws a
            // RuntimeException.
            wakeLock?.release()
        }

        // Stops the updates requested in onCreate, so the manager gets no location callbacks after
        // the service is gone.
        runTrackerManager.fusedLocationClient.removeLocationUpdates(runTrackerManager)

        // Cleanup the notification
        stopForeground(true)

        // Cleanup receivers
        unregisterReceiver(runningReceiver)
        unregisterReceiver(pausedReceiver)
        unregisterReceiver(finishedReceiver)
        unregisterReceiver(quitReceiver)
        unregisterReceiver(locationRequestReceiver)
        unregisterReceiver(currentRunReceiver)
        unregisterReceiver(treadmillTypeReceiver)
        unregisterReceiver(runningTypeReceiver)
        unregisterReceiver(treadmillUpdateReceiver)
        // These ten calls match the ten registrations in onCreate. A new receiver there needs a
        // matching call here, and unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        unregisterReceiver(muteReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) : Int {
        // Metadata is taken only when the manager has none, so later start commands never
        // overwrite it.
        if (getRunTrackerManager().metaData == null) {
            getRunTrackerManager().metaData = intent?.extras?.getParcelable<RunTrackerTrackSessionMetaData>("metaData")
        }

        // A saved workout restores every tracked field. The lists are copied with toMutableList so
        // the manager gets its own mutable lists rather than the parcel's.
        val savedWorkout = intent?.extras?.getParcelable<RunTrackerPresenter>("savedWorkout")
        if (savedWorkout != null) {
            val manager = getRunTrackerManager()
            manager.runTrackerState = savedWorkout.runTrackerState
            manager.runType = savedWorkout.runType
            manager.locationSegments = savedWorkout.locationSegments.toMutableList()
            manager.currentSegmentLocations = savedWorkout.currentSegmentLocations.toMutableList()
            manager.secondsElapsed = savedWorkout.secondsElapsed
            manager.distanceTraveled = savedWorkout.distanceTraveled
            manager.metaData = savedWorkout.metaData
            // Publishing the restored presenter lets observers such as TrackingUtils see the
            // restored state at once. setValue requires the main thread, which is where
            // onStartCommand runs.
            manager.presenter.value = savedWorkout

            // Resume tracking according to the restored state
            when (manager.runTrackerState) {
                // Re-runs the transition that matches the restored state. For example, a saved
                // Paused workout calls pauseRunTracking. Idle and any other state do nothing.
                RunTrackerState.Running -> manager.startRunTracking()
                RunTrackerState.Paused -> manager.pauseRunTracking()
                RunTrackerState.Finished -> manager.finishRunTracking()
                else -> {}
            }
            intent?.extras?.remove("savedWorkout")
        }

        // For a plain Service the superclass returns START_STICKY on current API levels. The
        // system may then restart the service with a null intent, which the safe calls above
        // tolerate.
        return super.onStartCommand(intent, flags, startId)
    }

    /*
        Helper methods
     */
    fun getRunTrackerManager() : RunTrackerManager {
        return runTrackerManager
    }

    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // ContextCompat applies the not-exported flag across API levels, so other apps cannot send
        // these actions to the service.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun broadcastPresenter(presenter: RunTrackerPresenter) {
        val intent = Intent()
        intent.action = "app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_PRESENTER_UPDATE"
        intent.putExtra("presenter", presenter)
        // setPackage limits delivery to this app's own receivers. The presenter travels as a
        // Parcelable extra.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /*
        Broadcast Handlers
     */
    private val runningReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runTrackerManager.startRunTracking()
        }
    }

    private val pausedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runTrackerManager.pauseRunTracking()
        }
    }

    private val finishedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runTrackerManager.finishRunTracking()
        }
    }

    private val quitReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Teardown order: stop and shut down speech, stop location updates, cancel the timer,
            // delete the saved workout file, then reset in-memory state to idle defaults.
            val manager = runTrackerManager
            val audioUtils = manager.audioUtils
            audioUtils.textToSpeech.stop()
            // After shutdown this TextToSpeech instance cannot speak again.
            audioUtils.textToSpeech.shutdown()
            manager.fusedLocationClient.removeLocationUpdates(manager)
            manager.timer.cancel()
            manager.fileManager.deleteFile(OGFolder.RUN_TRACKER, "runTrackerSavedWorkout")
            manager.runTrackerState = RunTrackerState.Idle
            manager.runType = RunTrackerRunType.None
            manager.metaData = null
            manager.secondsElapsed = 0.0
            manager.distanceTraveled = 0.0
            manager.currentLocation = null
            // currentSegmentLocations gets a new list, while locationSegments is cleared in place.
            // Any code still holding the old segment list therefore sees it emptied.
            manager.currentSegmentLocations = ArrayList()
            manager.locationSegments.clear()
            // stopSelf leads to onDestroy, which releases the wake lock and removes location
            // updates again.
            stopSelf()
        }
    }

    private val locationRequestReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location = runTrackerManager.currentLocation
            // With no location yet, no reply is broadcast and the requester gets nothing.
            location ?: return

            val locationUpdateIntent = Intent()
            locationUpdateIntent.action = "app.ongo.client.android_70c2b1d5013a4f3086159e3606327cea.RUN_TRACKER_LOCATION_UPDATE"
            locationUpdateIntent.putExtra("lastLocation", location)
            locationUpdateIntent.setPackage(packageName)
            sendBroadcast(locationUpdateIntent)
        }
    }

    private val muteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast flips the flag, so two broadcasts restore the original setting.
            runTrackerManager.muteSounds = !runTrackerManager.muteSounds
            if (runTrackerManager.muteSounds) {
                val audioUtils = runTrackerManager.audioUtils
                if (audioUtils.isInitialized) {
                    // Flush any queued speech
                    audioUtils.textToSpeech.playSilentUtterance(100L, TextToSpeech.QUEUE_FLUSH, "")
                }
            }
        }
    }

    private val currentRunReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a presenter value, nothing is sent.
            val presenter = runTrackerManager.presenter.value ?: return
            broadcastPresenter(presenter)
        }
    }

    private val treadmillTypeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the run type changes here. No tracking transition is started.
            runTrackerManager.runType = RunTrackerRunType.Treadmill
        }
    }

    private val runningTypeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runTrackerManager.runType = RunTrackerRunType.Running
        }
    }

    private val treadmillUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras default to 0.0. For example, a duration of 1800.0 sets secondsElapsed
            // to 1800.0.
            val duration =  intent.getDoubleExtra("treadmillDuration", 0.0)
            val distance = intent.getDoubleExtra("treadmillDistance", 0.0)

            runTrackerManager.secondsElapsed = duration
            runTrackerManager.distanceTraveled = distance
            // Both totals are set before completeRun is called. stopSelf then ends the service
            // through onDestroy without the field resets done in quitReceiver.
            runTrackerManager.completeRun()
            stopSelf()
        }
    }
}
