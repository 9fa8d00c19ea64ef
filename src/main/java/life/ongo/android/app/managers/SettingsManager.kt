package life.ongo.android.app.managers

// Stands for the app's own SettingsManager.
class SettingsManager
