package com.altatix.notification

/** The notification of one run, titled after it. */
class Running(private val title: String) {
    /** The last failure told, or null while none was. */
    var failure: String? = null
        private set

    fun failed(message: String) {
        failure = message
        // The message is also echoed to stderr, prefixed with the run's title.
        System.err.println("$title: $message")
    }
}
