package com.altatix.client.response

/** How much output of a run is retained. */
data class RunOutputStats(val bytes: Long, val entries: Int, val dropped: Long, val completed: Boolean)
