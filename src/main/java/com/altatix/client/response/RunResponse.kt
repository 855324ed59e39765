package com.altatix.client.response

/**
 * One run. [state] is waiting, starting, running, stopping, stopped, exited, failed, launch_failed
 * or stop_failed.
 */
data class RunResponse(
    val id: String,
    val configurationId: String,
    val name: String,
    val root: String,
    val state: String,
    val pid: Long? = null,
    val exitCode: Int? = null,
    val reason: String? = null,
    val error: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
)
