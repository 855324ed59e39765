package com.altatix.client.response

/** A sample of a run's processes; RunStats() is the empty sample. */
data class RunStats(val processes: Int = 0, val cpuMillis: Long = 0)
