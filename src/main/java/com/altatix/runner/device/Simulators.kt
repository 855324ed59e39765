package com.altatix.runner.device

import com.altatix.client.Json
import com.altatix.client.response.RunDeviceResponse
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * iOS simulators discovered through `xcrun simctl list devices available --json`.
 * A machine where that command fails simply reports none.
 */
class Simulators(private val list: () -> String? = ::simctl) {

    /**
     * The blocking simctl call runs on the IO dispatcher. If the coroutine is cancelled, the
     * thread is interrupted rather than left waiting until the timeout.
     */
    suspend fun ios(): List<RunDeviceResponse> =
        runInterruptible(Dispatchers.IO) { parse(list()) }

    companion object {

        private val TIMEOUT = 20.toDuration(DurationUnit.SECONDS)
        private val RUNTIME = Regex("""SimRuntime\.iOS-(\d+)-(\d+)(?:-(\d+))?$""")

        /** The raw simctl JSON, or null when the process fails or does not finish successfully. */
        internal fun simctl(): String? = try {
            val result = LocalProcesses().call(
                ProcessSpec(listOf("xcrun", "simctl", "list", "devices", "available", "--json")),
                timeout = TIMEOUT,
            )
            // A non-zero exit is treated like a failed launch, so both give null.
            if (result.ok) result.output else null
        } catch (_: ProcessFailure) {
            null
        }

        /** One entry per available iPhone or iPad simulator, booted ones first, then newest iOS first. */
        fun parse(json: String?): List<RunDeviceResponse> {
            // Input that is missing or not JSON yields an empty list, the same as a machine with
            // no simulators.
            val root = json?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
                ?: return emptyList()
            val devices = root.path("devices")
            if (!devices.isObject) return emptyList()

            val simulators = buildList {
                for (runtime in devices.propertyNames()) {
                    // Keys look like "com.apple.CoreSimulator.SimRuntime.iOS-18-6". Runtimes for
                    // other platforms do not match and are skipped, and "iOS-17-0-1" becomes
                    // "17.0.1".
                    val versionGroups = RUNTIME.find(runtime)?.groupValues ?: continue
                    val osVersion = versionGroups.drop(1).filter { it.isNotEmpty() }.joinToString(".")
                    for (device in devices.path(runtime)) {
                        val name = device.path("name").asString("")
                        val family = when {
                            name.startsWith("iPhone") -> "iPhone"
                            name.startsWith("iPad") -> "iPad"
                            else -> continue // only iPhones and iPads are listed
                        }
                        // A device without an "isAvailable" field counts as available. Only an
                        // explicit false drops it.
                        if (!device.path("isAvailable").asBoolean(true)) continue
                        add(
                            RunDeviceResponse(
                                id = device.path("udid").asString(""),
                                name = name,
                                platform = "iOS $osVersion",
                                osVersion = osVersion,
                                family = family,
                                booted = booted(device),
                            )
                        )
                    }
                }
            }
            // Entries without a udid are dropped here instead of while building, so nothing
            // downstream gets an empty id.
            return simulators
                .filter { it.id.isNotEmpty() }
                .sortedWith(
                    compareByDescending<RunDeviceResponse> { it.booted } // booted first
                        .thenByDescending { weight(it.osVersion) }       // newest iOS first
                        .thenBy { it.family != "iPhone" }               // within an OS: iPhones before iPads
                        .thenBy { it.name }
                )
        }

        /** The numeric weight of an "18.6"-shaped iOS version. */
        fun weight(version: String): Int {
            val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
            // Each part gets two decimal digits: "18.6" weighs 180600 and "17.10.1" weighs 171001.
            // A part of 100 or more would spill into the next place, and parts that are not
            // numbers count as 0.
            return parts.getOrElse(0) { 0 } * 10_000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 }
        }

        private fun booted(device: JsonNode): Boolean = device.path("state").asString("") == "Booted"
    }
}
