package com.altatix.client.response

/** A simulator or device a run can target. */
data class RunDeviceResponse(
    val id: String,
    val name: String,
    val platform: String,
    val osVersion: String,
    val family: String,
    val booted: Boolean = false,
    val emulator: Boolean = true,
    val kind: String = "simulator",
    val connection: String? = null,
    val ready: Boolean = true,
    val steps: String? = null,
)
