package com.altatix.ai

/**
 * A model that is off or could not answer, with a code the app shows it by.
 */
class AiFailure(
    val code: String,
    override val message: String,
) : RuntimeException(message)
