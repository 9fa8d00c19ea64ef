package life.ongo.android.app.utils.file

// Each is a folder in the app's files dir
enum class OGFolder {
    RUN_TRACKER
}
