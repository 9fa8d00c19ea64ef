package life.ongo.android.app.services.android

import androidx.lifecycle.Observer

import life.ongo.android.app.models.local.run_tracker.RunTrackerPresenter

/**
 * Hands every new presenter to the app as a RUN_TRACKER_PRESENTER_UPDATE.
 */
class TrackingUtils(private val service: OGRunTrackerService) : Observer<RunTrackerPresenter> {

    override fun onChanged(value: RunTrackerPresenter) {
        service.broadcastPresenter(value)
    }
}
