package app

/**
 * Build flags of this build. The build has no generated flavour or debug flags, so they are held
 * here: a release build of the "prod" flavour (TaskListActivity compares the flavour name with
 * "prod").
 */
object AppConfig {
    /** Debug build: DebugLog writes its messages and SplashScreenActivity turns on SDK logging. */
    const val IS_DEBUG = false
    const val isDebug = IS_DEBUG

    /** Dev flavour: error toasts for empty server answers are shown. */
    const val IS_DEV = false
    const val isDev = IS_DEV

    /** Milliseconds the splash screen waits for the skip button; 0 goes straight on. */
    const val SPLASH_DELAY = 0L

    /** Lets a courier open a task while an earlier "isStrict" task in the list is unfinished. */
    const val disableStrict = false
    const val skipStrictCheck = disableStrict
}
