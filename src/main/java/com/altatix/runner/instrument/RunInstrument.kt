package com.altatix.runner.instrument

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse

/**
 * A piece of runner-side machinery that watches runs.
 */
interface RunInstrument {
    /** Whether this instrument wants saved runs only. */
    val savedRunsOnly: Boolean get() = false

    /**
     * Given the configuration about to run, returns the [RunProbe] that watches it, or `null` to leave
     * the run alone.
     */
    fun begin(
        configuration: RunConfigurationResponse,
        run: RunResponse,
    ): RunProbe?
}
