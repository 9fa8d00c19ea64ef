/*
 * Carries the session id through a Parcel, so it can ride in intents and inside a saved presenter
 * snapshot.
 */
package life.ongo.android.app.models.local.run_tracker

import android.os.Parcel
import android.os.Parcelable

/**
 * What the app says about the session it starts tracking.
 */
data class RunTrackerTrackSessionMetaData(val sessionId: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so a missing id comes back as null.
        parcel.writeString(sessionId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RunTrackerTrackSessionMetaData> {
        override fun createFromParcel(parcel: Parcel) = RunTrackerTrackSessionMetaData(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<RunTrackerTrackSessionMetaData>(size)
    }
}
