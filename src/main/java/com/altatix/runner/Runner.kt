/*
 * Defines the contract for a runner that manages saved run configurations and the live runs
 * started from them. The current runs are exposed as a StateFlow, and run output can be read
 * either in pages or as a streamed Flow. Most operations are suspend functions keyed by a
 * configuration id or a run id, and several also take a workspace root Path. Implementations must
 * supply close from AutoCloseable alongside the suspend shutdown, while the debug hooks and
 * register have empty defaults.
 */
package com.altatix.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.docker.DockerDiscovery
import com.altatix.runner.instrument.RunInstrument
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads, starts, stops, inspects, and streams workspace run definitions.
 */
interface Runner : AutoCloseable {
    /**
     * A StateFlow always holds a current value, so a collector gets the present list of runs as
     * soon as it starts collecting.
     */
    val runs: StateFlow<List<RunResponse>>

    suspend fun configurations(root: Path? = null): List<RunConfigurationResponse>

    suspend fun dockerContainers(root: Path): DockerDiscovery

    suspend fun watchDocker(root: Path, containerId: String): RunResponse

    suspend fun save(root: Path, definition: RunConfigurationRequest, id: String? = null): RunConfigurationResponse

    suspend fun delete(configurationId: String)

    suspend fun suggestions(root: Path, files: List<String>): List<RunSuggestionResponse>

    suspend fun discover(root: Path, files: List<String>): List<RunSuggestionResponse>

    /**
     * mentions defaults to an empty list, so callers with nothing to mention can omit it; the
     * result is a RunConfigurationRequest, the same type that save and startUnsaved accept.
     */
    suspend fun draft(
        root: Path,
        files: List<String>,
        asked: String,
        mentions: List<String> = emptyList(),
    ): RunConfigurationRequest

    suspend fun reorder(root: Path, ids: List<String>): List<RunConfigurationResponse>

    suspend fun ask(root: Path, files: List<String>, asked: RunAskRequest): RunAnswerResponse

    /**
     * Takes a RunConfigurationRequest directly rather than a configuration id, so a definition can
     * be run without first passing it through save.
     */
    suspend fun startUnsaved(root: Path, key: String, definition: RunConfigurationRequest): RunResponse

    suspend fun startProfiled(configurationId: String, environment: Map<String, String>): RunResponse

    suspend fun startWith(configurationId: String, environment: Map<String, String>, refusal: String): RunResponse

    suspend fun start(configurationId: String): RunResponse

    /** Starts a single configuration through the batch variant. */
    suspend fun startAll(configurationId: String): List<RunResponse> = startAll(listOf(configurationId))

    /**
     * The single-id startAll overload forwards here, so implementations only need to handle the
     * list form.
     */
    suspend fun startAll(configurationIds: List<String>): List<RunResponse>

    suspend fun stopAll(configurationId: String): List<RunResponse>

    suspend fun run(id: String): RunResponse

    suspend fun stop(id: String): RunResponse

    suspend fun restart(id: String): RunResponse

    /**
     * By default the read starts at after = 0 and is capped at maxBytes = 256 * 1024 = 262,144
     * bytes per call.
     */
    suspend fun output(id: String, after: Long = 0, maxBytes: Int = 256 * 1024): RunOutputResponse

    /**
     * Unlike output, this is not a suspend function, so it can be called outside a coroutine;
     * elements only arrive once the returned Flow is collected.
     */
    fun follow(id: String, after: Long = 0): Flow<RunOutputResponse>

    /** No-op by default. */
    suspend fun debugOutput(id: String, stream: String, text: String) {}

    /** No-op by default. */
    suspend fun debugEnded(id: String, exitCode: Int) {}

    /**
     * Returns a StateFlow rather than a snapshot, so a single call yields a holder whose current
     * RunStats can be read repeatedly, unlike outputStats, which returns one value.
     */
    suspend fun stats(id: String): StateFlow<RunStats>

    suspend fun outputStats(id: String): RunOutputStats

    /**
     * This is separate from close, which is inherited from AutoCloseable; this variant suspends,
     * so a coroutine can await it.
     */
    suspend fun shutdown()

    /** Default implementation ignores the instrument. */
    fun register(instrument: RunInstrument) {}
}
