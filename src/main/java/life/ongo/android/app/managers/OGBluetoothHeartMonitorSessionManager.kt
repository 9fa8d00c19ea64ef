package life.ongo.android.app.managers

// Stands for the app's own OGBluetoothHeartMonitorSessionManager.
class OGBluetoothHeartMonitorSessionManager
