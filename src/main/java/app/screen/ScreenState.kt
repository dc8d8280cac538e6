package app.screen

/** Reply of ScreenKeepAwake.state: whether the window keeps the screen on. */
class ScreenState {
    var keepScreenOn: Boolean? = null
}
