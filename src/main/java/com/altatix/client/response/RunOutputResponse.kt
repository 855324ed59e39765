/*
 * Defines a page of run output events and a single output event.
 */
package com.altatix.client.response

/** One page of a run's output; [next] is the number to read after. */
data class RunOutputResponse(
    val events: List<RunOutputEvent>,
    val next: Long,
    val closed: Boolean,
    val dropped: Long = 0,
)

/**
 * A piece of text from the named stream, stamped with `at`.
 */
data class RunOutputEvent(val stream: String, val text: String, val at: Long)
