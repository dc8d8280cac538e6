package app.screen

/** Request for ScreenKeepAwake.applyMessage: turn keep-screen-on on (true) or off (false). */
class ScreenMessage {
    var keepScreenOn: Boolean? = null
}
