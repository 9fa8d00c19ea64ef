/*
 * Lists what dependents can ask the application for: a provider per dependency, read through get
 * when needed, and a direct accessor for the session holder.
 */
package life.ongo.android.app.di

import android.content.Context

import com.google.android.gms.location.FusedLocationProviderClient

import javax.inject.Provider

import life.ongo.android.app.managers.OGBluetoothHeartMonitorSessionManager
import life.ongo.android.app.managers.SessionManager
import life.ongo.android.app.managers.SettingsManager
import life.ongo.android.app.utils.file.FileManager

// The app's injection component
interface OGApplicationComponent {
    val fusedLocationClientProvider: Provider<FusedLocationProviderClient>
    val settingsManagerProvider: Provider<SettingsManager>
    val ogBluetoothHeartMonitorSessionManagerProvider: Provider<OGBluetoothHeartMonitorSessionManager>
    val fileManagerProvider: Provider<FileManager>
    val contextProvider: Provider<Context>

    /**
     * OGApplication returns one stored instance here, so every caller shares the same session.
     */
    fun sessionManager() : SessionManager
}
