package com.altatix.client.request

/** A runner's definition: what it launches, in which folder of the workspace, with which environment. */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    val cwd: String,
    val env: Map<String, String> = emptyMap(),
    val appUrl: String? = null,
    val toolchain: String? = null,
    val version: Int = 1,
)
