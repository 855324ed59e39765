package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

/**
 * Watches one run as it executes; created by a [RunInstrument] when the run starts.
 */
interface RunProbe {
    /** The definition this probe wants carried forward. */
    val definition: RunConfigurationRequest

    /** Output produced by the run on [stream]. */
    fun output(stream: String, text: String)

    /** Flushes whatever the probe has taken from the run, before the run is ended. */
    suspend fun stopping() {}

    /** The run is over. */
    fun ended(run: RunResponse)
}
