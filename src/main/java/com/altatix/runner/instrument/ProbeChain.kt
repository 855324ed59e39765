package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse

/**
 * The probes that attached to one run, in the order their instruments were given.
 *
 * Every read and event goes to every one of them. [definition] is the last one's.
 */
class ProbeChain private constructor(private val probes: List<GuardedProbe>) {
    /** The last probe's definition. */
    val definition: RunConfigurationRequest get() = probes.last().definition

    /** Hands [text] to every probe, in order. */
    fun output(stream: String, text: String) = probes.forEach { it.output(stream, text) }

    /** Lets every probe flush before the run stops, in order. */
    suspend fun stopping() = probes.forEach { it.stopping() }

    /** Tells every probe that the run is over, in order. */
    fun ended(run: RunResponse) = probes.forEach { it.ended(run) }

    companion object {
        /**
         * Subscribes to the run with every instrument, or returns null when none attached.
         */
        fun of(
            instruments: List<RunInstrument>,
            configuration: RunConfigurationResponse,
            run: RunResponse,
        ): ProbeChain? {
            val probes = mutableListOf<GuardedProbe>()
            for (instrument in instruments) {
                // Each instrument is offered the definition of the last probe that attached.
                val offered = probes.lastOrNull()
                    ?.let { configuration.copy(definition = it.definition) }
                    ?: configuration
                // Instruments that decline or throw leave the chain as it was, so the next one
                // sees the same offer.
                GuardedProbe.of(instrument, offered, run)?.let { probes += it }
            }
            // A chain is never empty, which keeps last() in definition from throwing.
            return if (probes.isEmpty()) null else ProbeChain(probes)
        }
    }
}
