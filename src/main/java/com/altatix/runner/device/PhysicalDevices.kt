package com.altatix.runner.device

import com.altatix.client.Json
import com.altatix.client.response.RunDeviceResponse
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.seconds

// Physical iOS devices known to this Mac, as listed by `devicectl`.
class PhysicalDevices(
    // Supplies the raw `devicectl` JSON, or null when it couldn't be listed.
    private val list: () -> String? = ::devicectl,
) {

    /**
     * The listing blocks on a process for up to 20 seconds, so it runs on the IO dispatcher and
     * can be interrupted by cancellation.
     */
    suspend fun ios(): List<RunDeviceResponse> = runInterruptible(Dispatchers.IO) { parse(list()) }

    companion object {
        // Upper bound on one `devicectl` listing.
        private val TIMEOUT = 20.seconds

        /**
         * Parses `devicectl list devices --json-output -`. Unparseable or unexpected output
         * gives an empty list.
         */
        fun parse(json: String?): List<RunDeviceResponse> {
            // Null input and text Jackson cannot read both end here with an empty list rather than
            // an exception.
            val root = json?.let {
                runCatching { Json.mapper.readTree(it) }.getOrNull()
            } ?: return emptyList()
            val devices = root.path("result").path("devices")
            if (!devices.isArray) return emptyList()

            return devices.mapNotNull { device ->
                val hardware = device.path("hardwareProperties")
                val props = device.path("deviceProperties")
                val connection = device.path("connectionProperties")

                // Simulators and non-iOS hardware are dropped before any readiness check, so they
                // never appear even as not ready.
                if (hardware.path("reality").asString("") != "physical") return@mapNotNull null
                if (hardware.path("platform").asString("") != "iOS") return@mapNotNull null

                // Only iPhones and iPads are listed.
                val family = hardware.path("deviceType").asString("")
                    .takeIf { it == "iPhone" || it == "iPad" } ?: return@mapNotNull null
                // A device without a udid cannot be targeted, so it is skipped rather than listed
                // with a blank identifier.
                val udid = hardware.path("udid").asString("").ifBlank { return@mapNotNull null }

                val version = props.path("osVersionNumber").asString("")
                val transport = connection.path("transportType").asString("")

                // Checked in order; the first problem found is the one reported.
                val reason = when {
                    connection.path("pairingState").asString("") != "paired" ->
                        "Not paired with this Mac: connect it by cable and trust this Mac"
                    props.path("developerModeStatus").asString("") != "enabled" ->
                        "Developer Mode is off: Settings › Privacy & Security › Developer Mode"
                    // A device counts as unreachable only when it reports no transport and its
                    // tunnel is not connected; either one alone is enough.
                    transport.isEmpty()
                        && connection.path("tunnelState").asString("") != "connected" ->
                        "Not reachable now: connect it by cable, or keep it awake on this Mac's network"
                    else -> null
                }

                // The name falls back to the marketing name, then to the family, so it is never
                // empty for a listed device.
                RunDeviceResponse(
                    id = udid,
                    name = props.path("name").asString(hardware.path("marketingName").asString(family)),
                    platform = "iOS $version",
                    osVersion = version,
                    family = family,
                    emulator = false,
                    kind = "device",
                    connection = if (transport == "wired") "cable" else "network",
                    ready = reason == null,
                    steps = reason,
                )
            }.sortedWith(
                compareBy<RunDeviceResponse> { !it.ready }
                    .thenBy { it.connection != "cable" }
                    .thenBy { it.name },
            )
        }

        // Runs `devicectl` through `xcrun`; anything printed before the first `{` is skipped.
        private fun devicectl(): String? = try {
            val out = LocalProcesses().call(
                ProcessSpec(listOf("xcrun", "devicectl", "list", "devices", "--json-output", "-")),
                TIMEOUT,
            )
            // With no `{` in the output, indexOf gives -1, which is raised to 0 so the whole text
            // is passed on and parse then rejects it.
            if (!out.ok) null else out.output.let { it.substring(it.indexOf('{').coerceAtLeast(0)) }
        } catch (_: ProcessFailure) {
            // The tool couldn't be run: there are no devices to show.
            null
        }
    }
}
