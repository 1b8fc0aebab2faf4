package ge.devtool.app.storage

import java.util.logging.Logger

/** The app's logger: writes tagged messages through java.util.logging. */
object AppLogger {
    /**
     * java.util.logging keeps one logger per name, so every message with the same tag shares it.
     */
    fun w(tag: String, message: String) = Logger.getLogger(tag).warning(message)
}
