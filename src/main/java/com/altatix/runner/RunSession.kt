package com.altatix.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.notification.Running
import com.altatix.runner.output.OutputHistory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class RunSession(
    val configuration: RunConfigurationResponse,
    var response: RunResponse,
    val history: OutputHistory,
    val notification: Running,
) {
    /**
     * Capacity 1 lets one stop request be sent without waiting for the receiver.
     */
    val stop: Channel<String> = Channel(1)
    val stats: MutableStateFlow<RunStats> = MutableStateFlow(RunStats())
    /**
     * finished completes once with the final response. Later attempts to complete it are ignored.
     */
    val finished: CompletableDeferred<RunResponse> = CompletableDeferred()
    var stopResult: CompletableDeferred<RunResponse>? = null
    var restart: CompletableDeferred<RunResponse>? = null
    var restartConfiguration: RunConfigurationResponse? = null
    var stopReason: String? = null
    var debugExitCode: Int? = null
    /**
     * probed completes once, and a later completion attempt has no effect.
     */
    val probed = CompletableDeferred<Unit>()
    var probeBefore: CompletableDeferred<Unit>? = null
}
