package com.altatix.client.request

/**
 * How a runner starts: "exec" runs [executable] with [args], "shell" runs [command] through [shell],
 * "group" starts the saved runners listed in [members].
 */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val shell: String? = null,
    val command: String? = null,
    val members: List<String> = emptyList(),
)
