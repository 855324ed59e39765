package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.util.concurrent.CancellationException

/**
 * Guards one probe: an exception from its reads or its own setup is logged to `stderr` and swallowed,
 * so it does not break the run. A failure to read output stops only this probe's reads ([deaf]).
 */
class GuardedProbe(private val probe: RunProbe, private val run: String) {
    /** The definition this probe wants applied. */
    val definition: RunConfigurationRequest get() = probe.definition

    private var deaf = false

    fun output(stream: String, text: String) {
        if (deaf) return
        try {
            probe.output(stream, text)
        } catch (failure: Exception) {
            // Once set, later output to this probe is dropped, so a broken reader logs once rather
            // than once per chunk.
            deaf = true
            log("read the output of", failure)
        }
    }

    fun ended(response: RunResponse) {
        // Finishing is attempted even when the probe has gone deaf, since only reads stop.
        try {
            probe.ended(response)
        } catch (failure: Exception) {
            log("finish", failure)
        }
    }

    /** Lets a probe flush before the run stops; never fatal to the run. */
    suspend fun stopping() {
        // Cancellation is rethrown so a stopping run still unwinds; every other failure is only
        // logged.
        try {
            probe.stopping()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            log("prepare to stop", failure)
        }
    }

    private fun log(doing: String, failure: Exception) {
        System.err.println(
            "Run instrument: could not $doing run $run; the run is unaffected. " +
                "${failure::class.simpleName}: ${failure.message}",
        )
    }

    companion object {
        /**
         * Asks [instrument] for its probe, or returns null when it declines or when it throws.
         */
        fun of(
            instrument: RunInstrument,
            configuration: RunConfigurationResponse,
            run: RunResponse,
        ): GuardedProbe? =
            try {
                // A probe is wrapped with the run's id so every later log line names that run.
                instrument.begin(configuration, run)?.let { GuardedProbe(it, run.id) }
            } catch (failure: Exception) {
                System.err.println(
                    "Run instrument: could not begin run ${run.id}; it starts as it is. " +
                        "${failure::class.simpleName}: ${failure.message}",
                )
                // A throwing instrument is treated like one that declined, so the run starts
                // without it.
                null
            }
    }
}
