package app.screen

/** Thrown by ScreenKeepAwake while no activity is set. */
class ActivityNotSetException : Exception("ScreenKeepAwake requires a foreground activity")
