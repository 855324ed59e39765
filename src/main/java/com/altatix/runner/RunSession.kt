/*
 * Holds the state of one run: its configuration, current response, output history and
 * notification. It also holds coroutine handoff points for stopping, finishing, restarting and
 * probing. told replays the logged output into a probe chain. sample keeps refreshing stats until
 * its coroutine is cancelled.
 */
package com.altatix.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.notification.Running
import com.altatix.runner.instrument.ProbeChain
import com.altatix.runner.output.OutputHistory
import com.altatix.runner.process.RunProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.seconds

class RunSession(
    val configuration: RunConfigurationResponse,
    var response: RunResponse,
    val history: OutputHistory,
    val notification: Running,
) {
    /**
     * Capacity 1 lets one stop reason be sent without a receiver already waiting.
     */
    val stop: Channel<String> = Channel(1)
    val stats: MutableStateFlow<RunStats> = MutableStateFlow(RunStats())
    /**
     * Completed with the run's final response.
     */
    val finished: CompletableDeferred<RunResponse> = CompletableDeferred()
    var stopResult: CompletableDeferred<RunResponse>? = null
    var restart: CompletableDeferred<RunResponse>? = null
    var restartConfiguration: RunConfigurationResponse? = null
    var stopReason: String? = null
    var debugExitCode: Int? = null
    val probed = CompletableDeferred<Unit>()
    var probeBefore: CompletableDeferred<Unit>? = null

    /** Hands the run's output, from the first fragment, to [probe] until the history closes. */
    suspend fun told(probe: ProbeChain) {
        // Starting at offset 0 lets a probe attached late still see the earlier output.
        history.log.pages(0, 64 * 1024).collect { page -> page.events.forEach { probe.output(it.stream, it.text) } }
    }

    /** Until cancelled, about once a second samples the processes of [process] into [stats]. */
    suspend fun sample(process: RunProcess) {
        while (true) {
            val handles = process.handles()
            // A process whose CPU time is unavailable adds 0; handles with 150 ms and unknown time
            // give RunStats(2, 150).
            val cpu = handles.sumOf { it.info().totalCpuDuration().getOrNull()?.toMillis() ?: 0L }
            stats.value = RunStats(handles.size, cpu)
            // delay is the cancellation point that ends this loop.
            delay(1.seconds)
        }
    }
}
