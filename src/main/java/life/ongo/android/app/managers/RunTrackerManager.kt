package life.ongo.android.app.managers

import android.content.Context
import android.location.Location
import android.os.CountDownTimer
import android.os.Parcel

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import life.ongo.android.app.models.local.run_tracker.RunTrackerPresenter
import life.ongo.android.app.models.local.run_tracker.RunTrackerTrackSessionMetaData
import life.ongo.android.app.utils.AudioUtils
import life.ongo.android.app.utils.file.FileManager
import life.ongo.android.app.utils.file.OGFolder

enum class RunTrackerRunType {
    None, Running, Treadmill
}

// The saved workout stores the state by its position, so the order is fixed.
enum class RunTrackerState {
    Idle, Running, Paused, Completed, Finished
}

/**
 * Holds the run. After every change it publishes a new presenter and saves it as the saved workout.
 */
class RunTrackerManager(
    val fusedLocationClient: FusedLocationProviderClient,
    sessionManager: SessionManager,
    settingsManager: SettingsManager,
    heartMonitorSessionManager: OGBluetoothHeartMonitorSessionManager,
    val fileManager: FileManager,
    context: Context
) : LocationCallback() {

    val presenter = MutableLiveData<RunTrackerPresenter>()

    var metaData: RunTrackerTrackSessionMetaData? = null
    var runTrackerState = RunTrackerState.Idle
    var runType = RunTrackerRunType.None
    var locationSegments: MutableList<List<Location>> = ArrayList()
    var currentSegmentLocations: MutableList<Location> = ArrayList()
    var secondsElapsed = 0.0
    var distanceTraveled = 0.0
    var currentLocation: Location? = null
    var muteSounds = false

    val audioUtils = AudioUtils(context)

    // Seconds elapsed when the timer last started; each tick adds the whole seconds since then.
    private var timerStartSeconds = 0.0

    val timer = object : CountDownTimer(Long.MAX_VALUE / 2, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            secondsElapsed = timerStartSeconds + (Long.MAX_VALUE / 2 - millisUntilFinished) / 1000
            update()
        }

        override fun onFinish() {}
    }

    fun startRunTracking() = change(RunTrackerState.Running, "Run started")

    fun pauseRunTracking() = change(RunTrackerState.Paused, "Run paused")

    fun finishRunTracking() = change(RunTrackerState.Finished, "Run finished")

    fun completeRun() {
        change(RunTrackerState.Completed, "Run completed")
        // Nothing is left to restore
        fileManager.deleteFile(OGFolder.RUN_TRACKER, "runTrackerSavedWorkout")
    }

    override fun onLocationResult(result: LocationResult) {
        for (location in result.locations) {
            currentLocation = location
            if (runTrackerState == RunTrackerState.Running) {
                // Distance counts only within a segment, never across a pause
                currentSegmentLocations.lastOrNull()?.let { distanceTraveled += it.distanceTo(location) }
                currentSegmentLocations.add(location)
                update()
            }
        }
    }

    // Time counts only while Running; other states close the segment, so the next fixes start a new one.
    private fun change(state: RunTrackerState, cue: String) {
        runTrackerState = state
        timer.cancel()
        if (state == RunTrackerState.Running) {
            timerStartSeconds = secondsElapsed
            timer.start()
        } else if (currentSegmentLocations.isNotEmpty()) {
            locationSegments.add(currentSegmentLocations)
            currentSegmentLocations = ArrayList()
        }
        if (!muteSounds) {
            audioUtils.speak(cue)
        }
        update()
    }

    private fun update() {
        val current = RunTrackerPresenter(runTrackerState, runType, locationSegments.toList(),
            currentSegmentLocations.toList(), secondsElapsed, distanceTraveled, metaData)
        presenter.value = current

        val parcel = Parcel.obtain()
        current.writeToParcel(parcel, 0)
        fileManager.writeFile(OGFolder.RUN_TRACKER, "runTrackerSavedWorkout", parcel.marshall())
        parcel.recycle()
    }
}
