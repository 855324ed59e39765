package com.altatix.runner

/**
 * A runner failure carrying a status code and a message.
 */
class RunnerException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
