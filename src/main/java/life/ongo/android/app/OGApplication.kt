/*
 * Acts as the app's Application object and as its own injection component, so dependencies are
 * reached through the application itself. onCreate records the instance for static lookup and
 * registers the run tracking notification channel.
 */
package life.ongo.android.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.google.android.gms.location.LocationServices

import javax.inject.Provider

import life.ongo.android.app.di.OGApplicationComponent
import life.ongo.android.app.managers.OGBluetoothHeartMonitorSessionManager
import life.ongo.android.app.managers.SessionManager
import life.ongo.android.app.managers.SettingsManager
import life.ongo.android.app.utils.file.FileManager

/**
 * The app's Application and its injection component.
 */
class OGApplication : Application(), OGApplicationComponent {

    companion object {
        /**
         * Set only in onCreate; reading it through getApp before then throws, as any unset
         * lateinit property does.
         */
        private lateinit var app: OGApplication

        @JvmStatic
        fun getApp() = app
    }

    // One session for the whole app
    private val sessionManager = SessionManager()

    /**
     * Each provider runs its lambda on every get, so every call builds a fresh object; only
     * contextProvider and sessionManager return the same instance each time.
     */
    override val fusedLocationClientProvider = Provider { LocationServices.getFusedLocationProviderClient(this) }
    override val settingsManagerProvider = Provider { SettingsManager() }
    override val ogBluetoothHeartMonitorSessionManagerProvider = Provider { OGBluetoothHeartMonitorSessionManager() }
    override val fileManagerProvider = Provider { FileManager(this) }
    override val contextProvider = Provider<Context> { this }

    override fun sessionManager() = sessionManager

    override fun onCreate() {
        super.onCreate()
        app = this

        // The run tracker's foreground notification is posted on this channel
        val channel = NotificationChannel("runTracking", "Run Tracking", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
