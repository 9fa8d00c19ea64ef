/*
 * Carries an immutable snapshot of a run through a Parcel, both in intents and in the saved
 * workout file. Writer and reader must handle the same fields in the same order, since a Parcel
 * holds no field names.
 */
package life.ongo.android.app.models.local.run_tracker

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import life.ongo.android.app.managers.RunTrackerRunType
import life.ongo.android.app.managers.RunTrackerState

/**
 * A snapshot of the run, which the app gets as "presenter" and gives back as "savedWorkout".
 */
class RunTrackerPresenter(
    val runTrackerState: RunTrackerState,
    val runType: RunTrackerRunType,
    val locationSegments: List<List<Location>>,
    val currentSegmentLocations: List<Location>,
    val secondsElapsed: Double,
    val distanceTraveled: Double,
    val metaData: RunTrackerTrackSessionMetaData?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(runTrackerState.ordinal)
        parcel.writeInt(runType.ordinal)
        // The count tells createFromParcel how many typed lists follow: two segments of three and
        // one fixes write 2, then a list of three, then a list of one.
        parcel.writeInt(locationSegments.size)
        locationSegments.forEach { parcel.writeTypedList(it) }
        parcel.writeTypedList(currentSegmentLocations)
        parcel.writeDouble(secondsElapsed)
        parcel.writeDouble(distanceTraveled)
        parcel.writeParcelable(metaData, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RunTrackerPresenter> {
        /**
         * Each ordinal indexes values(), so a number outside the enum throws; the !! calls assume
         * every list was written non-null.
         */
        override fun createFromParcel(parcel: Parcel) = RunTrackerPresenter(
            RunTrackerState.values()[parcel.readInt()],
            RunTrackerRunType.values()[parcel.readInt()],
            List(parcel.readInt()) { parcel.createTypedArrayList(Location.CREATOR)!! },
            parcel.createTypedArrayList(Location.CREATOR)!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readParcelable(RunTrackerTrackSessionMetaData::class.java.classLoader))

        override fun newArray(size: Int) = arrayOfNulls<RunTrackerPresenter>(size)
    }
}
