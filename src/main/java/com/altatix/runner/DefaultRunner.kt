/*
 * Manages runner configurations and the processes started from them: saving, reordering and
 * deleting saved runners, asking the advisor and toolchains for suggestions, and starting,
 * stopping and restarting runs. Each run is a RunSession in an insertion-ordered map keyed by a
 * random id, with its environment and output history beside it. All session state is read and
 * changed inside ask, while store and Docker work runs on the IO dispatcher. begin registers a
 * session and launches it, waiting first for a folder turn when one applies; finish and ended
 * close a run, trim old ones and start any pending restart.
 */
package com.altatix.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.notification.Running
import com.altatix.projectmodel.FolderView
import com.altatix.runner.ai.RunAdvisor
import com.altatix.runner.configuration.ConfigurationValidation
import com.altatix.runner.configuration.RunConfigurationStore
import com.altatix.runner.docker.DockerDiscovery
import com.altatix.runner.docker.DockerRuntime
import com.altatix.runner.instrument.ProbeChain
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.output.OutputFragment
import com.altatix.runner.output.OutputHistories
import com.altatix.runner.process.LocalRunLauncher
import com.altatix.runner.process.RunLauncher
import com.altatix.runner.toolchain.RunToolchains
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs saved, unsaved and Docker-log configurations as local processes. Every change to the
 * sessions and their responses happens under one mutex ([ask]).
 */
class DefaultRunner(
    private val store: RunConfigurationStore,
    private val advisor: RunAdvisor,
    internal val launcher: RunLauncher = LocalRunLauncher(),
    private val toolchains: RunToolchains = RunToolchains.default(),
    private val docker: DockerRuntime = DockerRuntime(),
    internal val limits: RunnerLimits = RunnerLimits(),
    internal val now: () -> Long = System::currentTimeMillis,
) : Runner {
    /**
     * SupervisorJob keeps one failing run coroutine from cancelling the others; close cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val histories = OutputHistories(scope, limits)
    private val mutex = Mutex()
    /**
     * Insertion order is start order, which publish reverses to list the newest run first.
     */
    private val sessions = LinkedHashMap<String, RunSession>()
    /**
     * Kept per run id so a restart reuses the environment the run was started with.
     */
    private val environments = HashMap<String, Map<String, String>>()
    /**
     * register adds without the mutex while begin reads inside it, so a copy-on-write list lets
     * both happen at once.
     */
    private val instruments = CopyOnWriteArrayList<RunInstrument>()
    /**
     * begin asks it for a folder whose turn a run must take before launching; the turn is given
     * back later.
     */
    private val turns = GradleTurns()
    /**
     * Increased once per begin and handed to the history with the new run id.
     */
    private var sequence = 0L
    private val published = MutableStateFlow<List<RunResponse>>(emptyList())
    override val runs: StateFlow<List<RunResponse>> = published.asStateFlow()

    /**
     * The block cannot suspend, and the mutex is not reentrant, so calling ask again from inside a
     * block would deadlock.
     */
    internal suspend fun <T> ask(block: () -> T): T = mutex.withLock { block() }

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    override suspend fun configurations(root: Path?): List<RunConfigurationResponse> =
        io { store.list(root?.let { ConfigurationValidation.root(it).toString() }) }

    override suspend fun save(root: Path, definition: RunConfigurationRequest, id: String?): RunConfigurationResponse = io {
        val folder = ConfigurationValidation.root(root)
        // An id whose saved runner belongs to another folder is treated as missing and answered
        // with 404.
        val old = id?.let { store.get(it)?.takeIf { old -> old.root == folder.toString() } ?: missing() }
        // Group members are checked against the store before the group is written.
        if (ConfigurationValidation.isGroup(definition)) {
            ConfigurationValidation.members(folder.toString(), id, definition, store::get)
        }
        ConfigurationValidation.configuration(folder, definition, old, now()).also(store::put)
    }

    override suspend fun delete(configurationId: String) = io {
        // The active check and the delete share one lock with begin, so no run of this runner can
        // start between them.
        ask {
            store.get(configurationId) ?: missing()
            if (active().any { it.configuration.id == configurationId }) {
                throw RunnerException(409, "Stop the runner before deleting it.")
            }
            store.delete(configurationId)
        }
    }

    override suspend fun reorder(root: Path, ids: List<String>): List<RunConfigurationResponse> = io {
        val folder = ConfigurationValidation.root(root).toString()
        val saved = store.list(folder).associateBy { it.id }
        // Positions are list indexes, e.g. [b, a] gives b 0 and a 1; an id outside the folder
        // fails with 400 before anything is written.
        val moved = ids.mapIndexed { position, id ->
            (saved[id] ?: throw RunnerException(400, "A runner to reorder is not in this folder.")).copy(position = position)
        }
        moved.forEach(store::put)
        store.list(folder)
    }

    override suspend fun suggestions(root: Path, files: List<String>): List<RunSuggestionResponse> =
        io { toolchains.suggest(FolderView(root, files)) }

    override suspend fun discover(root: Path, files: List<String>): List<RunSuggestionResponse> {
        val project = FolderView(root, files)
        // The advisor scan receives the saved definitions and the toolchain suggestions together
        // as known runners.
        val known = io {
            store.list(ConfigurationValidation.root(root).toString()).map { it.definition } +
                toolchains.suggest(project).map { it.definition }
        }
        return advisor.scan(project, known)
    }

    override suspend fun draft(root: Path, files: List<String>, asked: String, mentions: List<String>): RunConfigurationRequest =
        advisor.draft(FolderView(root, files), asked, mentions)

    override suspend fun ask(root: Path, files: List<String>, asked: RunAskRequest): RunAnswerResponse =
        advisor.ask(FolderView(root, files), asked)

    override suspend fun dockerContainers(root: Path): DockerDiscovery = docker.discover(ConfigurationValidation.root(root))

    override suspend fun watchDocker(root: Path, containerId: String): RunResponse {
        val container = dockerContainers(root).containers.firstOrNull { it.id == containerId }
            ?: throw RunnerException(404, "That container is not running in this folder.")
        // Follows the container's log from its last 200 lines; the configuration is never stored
        // and its id is prefixed "docker:".
        val launch = RunLaunch(executable = "docker", args = listOf("logs", "--follow", "--tail", "200", containerId))
        val definition = ConfigurationValidation.definition(RunConfigurationRequest(container.name, launch, "."))
        val time = now()
        val configuration = RunConfigurationResponse("docker:$containerId", ConfigurationValidation.root(root).toString(), definition, time, time)
        return ask { begin(configuration, emptyMap(), "That container's log is already followed.").response }
    }

    override suspend fun startUnsaved(root: Path, key: String, definition: RunConfigurationRequest): RunResponse {
        val folder = io { ConfigurationValidation.root(root) }
        val time = now()
        // The id is built from the key, so a second start with the same key while the first is
        // active fails with 409.
        val configuration = RunConfigurationResponse("unsaved:$key", folder.toString(), ConfigurationValidation.definition(definition), time, time)
        return ask { begin(configuration, emptyMap(), "That command is already running.").response }
    }

    override suspend fun start(configurationId: String): RunResponse =
        startWith(configurationId, emptyMap(), "That runner is already running.")

    override suspend fun startProfiled(configurationId: String, environment: Map<String, String>): RunResponse =
        startWith(configurationId, environment, "Stop the runner before starting it with a profile.")

    /**
     * refusal becomes the 409 message when this runner already has an active run.
     */
    override suspend fun startWith(configurationId: String, environment: Map<String, String>, refusal: String): RunResponse = io {
        ask { begin(store.get(configurationId) ?: missing(), environment, refusal).response }
    }

    override suspend fun startAll(configurationIds: List<String>): List<RunResponse> {
        val responses = mutableListOf<RunResponse>()
        for (id in configurationIds) {
            val configuration = io { store.get(id) } ?: missing()
            // A non-group id starts normally; if it is already active the 409 propagates and ends
            // the loop.
            if (!ConfigurationValidation.isGroup(configuration.definition)) {
                responses += start(id)
                continue
            }
            val members = io {
                ConfigurationValidation.members(configuration.root, configuration.id, configuration.definition, store::get)
                configuration.definition.launch.members.map { store.get(it)!! }
            }
            for (member in members) {
                // Each member gets its own lock; a member already active returns its current
                // response instead of a 409.
                responses += ask {
                    active().firstOrNull { it.configuration.id == member.id }?.response
                        ?: begin(member, emptyMap(), "That runner is already running.").response
                }
            }
        }
        return responses
    }

    override suspend fun stopAll(configurationId: String): List<RunResponse> {
        val configuration = io { store.get(configurationId) }
        // A group stops its active members; anything else, including an unknown id, stops runs of
        // that id alone.
        val ids = configuration?.definition?.launch?.members?.takeIf { ConfigurationValidation.isGroup(configuration.definition) }
            ?: listOf(configurationId)
        // Waiting happens after the lock is released, since finish needs the same lock to complete
        // the results.
        return ask { active().filter { it.configuration.id in ids }.map { requestStop(it, "stop") } }.awaitAll()
    }

    override suspend fun run(id: String): RunResponse = ask { session(id).response }

    override suspend fun stop(id: String): RunResponse = ask {
        val session = session(id)
        // A finished run answers with its final response at once; otherwise the stop result is
        // awaited outside the lock.
        if (session.finished.isCompleted) CompletableDeferred(session.response) else requestStop(session, "stop")
    }.await()

    override suspend fun restart(id: String): RunResponse {
        val old = ask { session(id) }
        val own = old.configuration
        // Unsaved and Docker runs reuse their in-memory configuration; saved runners are reread so
        // edits apply to the new run.
        val configuration = if (own.id.startsWith("unsaved:") || own.id.startsWith("docker:")) own
        else io { store.get(own.id) } ?: missing()
        return ask {
            if (old.finished.isCompleted) {
                // The new run waits on the old run's probes before launching.
                CompletableDeferred(begin(configuration, environments[id].orEmpty(), "That runner is already running.", old.probed).response)
            } else {
                // Repeated restart requests while stopping share one pending result, which ended
                // completes once the old run is over.
                val restart = old.restart ?: CompletableDeferred<RunResponse>().also { old.restart = it }
                old.restartConfiguration = configuration
                requestStop(old, "restart")
                restart
            }
        }.await()
    }

    override suspend fun output(id: String, after: Long, maxBytes: Int): RunOutputResponse =
        histories.get(id).log.read(after, maxBytes)

    override fun follow(id: String, after: Long): Flow<RunOutputResponse> = flow {
        // Pages are read in chunks of 256 * 1024 bytes.
        emitAll(histories.get(id).log.pages(after, 256 * 1024))
    }

    override suspend fun debugOutput(id: String, stream: String, text: String) =
        histories.append(histories.get(id), listOf(OutputFragment(stream, now(), text)))

    override suspend fun debugEnded(id: String, exitCode: Int) = ask {
        val session = session(id)
        session.debugExitCode = exitCode
        // trySend records the request without suspending while the lock is held.
        session.stop.trySend("debug_exit")
        Unit
    }

    override suspend fun stats(id: String): StateFlow<RunStats> = ask { session(id).stats }

    override suspend fun outputStats(id: String): RunOutputStats {
        val history = histories.get(id)
        val stats = history.log.stats()
        return RunOutputStats(stats.bytes, stats.entries, history.droppedBytes, history.completed)
    }

    override suspend fun shutdown() {
        ask { active().map { requestStop(it, "stop") } }.awaitAll()
    }

    override fun register(instrument: RunInstrument) {
        instruments += instrument
    }

    override fun close() {
        // Blocks the calling thread until every active run has stopped, and only then cancels the
        // scope and closes the store.
        runBlocking { shutdown() }
        scope.cancel()
        store.close()
    }

    /** Called inside [ask]: the run's final response; older finished runs beyond the limit are dropped. */
    internal fun finish(session: RunSession, state: String, exitCode: Int?, reason: String?, error: String?) {
        session.response = session.response.copy(state = state, exitCode = exitCode, reason = reason, error = error, endedAt = now())
        // Only failed and launch_failed runs raise a failure notification.
        if (state == "failed" || state == "launch_failed") {
            session.notification.failed(error ?: "The app exited with code $exitCode.")
        }
        // A run whose probes were not yet told it ended is kept, so ended() still finds it.
        val done = sessions.values.filter { it.finished.isCompleted && it.probed.isCompleted }.sortedBy { it.response.endedAt }
        // Trims so finished runs total completedRuns with this one; e.g. a limit of 3 with 5 done
        // removes the 3 oldest, keeping 2 plus this run.
        done.take((done.size + 1 - limits.completedRuns).coerceAtLeast(0)).forEach {
            sessions.remove(it.response.id)
            environments.remove(it.response.id)
            histories.remove(it.response.id)
        }
        // Publishing happens before the deferreds complete, so awaiters already find the final
        // state in runs.
        publish()
        session.finished.complete(session.response)
        session.stopResult?.complete(session.response)
    }

    /** Called outside [ask] once a run is over: tells its probes, then launches a pending restart. */
    internal suspend fun ended(probe: ProbeChain?, response: RunResponse) {
        // Probes are told outside the lock; if no session remains under that id there is nothing
        // more to do.
        probe?.ended(response)
        val session = ask { sessions[response.id] } ?: return
        // Completing probed lets finish trim this run and lets a restarted run that waits on it
        // launch.
        session.probed.complete(Unit)
        ask {
            val restart = session.restart ?: return@ask
            // Cleared before begin so the same restart is never launched twice.
            session.restart = null
            try {
                val configuration = session.restartConfiguration ?: session.configuration
                val environment = environments[response.id].orEmpty()
                restart.complete(begin(configuration, environment, "That runner is already running.", session.probed).response)
            } catch (failure: Exception) {
                // A refusal from begin, such as a 409 or 429, reaches the restart's awaiter
                // instead of escaping from ended.
                restart.completeExceptionally(failure)
            }
        }
    }

    internal fun publish() {
        published.value = sessions.values.map { it.response }.reversed()
    }

    /**
     * Active means the run's finished deferred has not completed, including waiting and stopping
     * runs.
     */
    private fun active() = sessions.values.filter { !it.finished.isCompleted }

    private fun session(id: String) = sessions[id] ?: throw RunnerException(404, "That run is not known.")

    private fun missing(): Nothing = throw RunnerException(404, "That runner no longer exists.")

    /** Called inside [ask]. */
    private fun requestStop(session: RunSession, reason: String): CompletableDeferred<RunResponse> {
        session.stopReason = reason
        // An uncompleted stop result is reused, so repeated stops await the same final response.
        val result = session.stopResult?.takeIf { !it.isCompleted } ?: CompletableDeferred<RunResponse>().also { session.stopResult = it }
        // The stopping state is published before the stop signal is sent.
        session.response = session.response.copy(state = "stopping")
        publish()
        session.stop.trySend(reason)
        return result
    }

    /** Called inside [ask]: registers a run of [configuration] and launches it on the runner's scope. */
    private fun begin(
        configuration: RunConfigurationResponse,
        environment: Map<String, String>,
        refusal: String,
        probeBefore: CompletableDeferred<Unit>? = null,
    ): RunSession {
        val running = active()
        // One active run per configuration id; a second start fails with 409 and the caller's
        // message.
        if (running.any { it.configuration.id == configuration.id }) throw RunnerException(409, refusal)
        val dockerRun = configuration.id.startsWith("docker:")
        val limit = if (dockerRun) limits.dockerObservers else limits.activeRuns
        // Docker log runs and other runs are counted separately, e.g. with activeRuns 4 and four
        // local runs active a fifth fails with 429 while Docker observers are still allowed.
        if (running.count { it.configuration.id.startsWith("docker:") == dockerRun } >= limit) {
            throw RunnerException(429, "Too many runs are active; stop one first.")
        }
        val id = UUID.randomUUID().toString()
        val folder = turns.folder(configuration)
        val response = RunResponse(
            id, configuration.id, configuration.definition.name, configuration.root,
            state = if (folder != null && turns.busy(folder)) "waiting" else "starting",
            startedAt = now(),
        )
        val session = RunSession(configuration, response, histories.add(id, ++sequence), Running(configuration.definition.name))
        session.probeBefore = probeBefore
        sessions[id] = session
        environments[id] = environment
        // Unsaved and Docker runs only get instruments not limited to saved runs.
        val saved = !dockerRun && !configuration.id.startsWith("unsaved:")
        val probe = ProbeChain.of(instruments.filter { saved || !it.savedRunsOnly }, configuration, response)
        // Published before launching, so the new run is visible before its coroutine starts.
        publish()
        scope.launch {
            // Null outside restarts; during a restart it holds the launch until the old run's
            // probes were told it ended.
            session.probeBefore?.await()
            if (folder != null) {
                // Suspends until the folder's turn is free, then moves a waiting run to starting.
                turns.take(folder)
                ask {
                    if (session.response.state == "waiting") session.response = session.response.copy(state = "starting")
                    publish()
                }
                // The folder is given back once the build reached its task, or after the turn's limit.
                launch {
                    // A child coroutine watches the output while the run proceeds; finally gives
                    // the turn back even on timeout, when withTimeoutOrNull yields null, or on
                    // cancellation.
                    try {
                        withTimeoutOrNull(limits.buildTurnMs.milliseconds) {
                            GradleTurns.reached(follow(id), GradleTurns.tasks(configuration.definition.launch.args))
                        }
                    } finally {
                        turns.giveBack(folder)
                    }
                }
            }
            launchAndFollow(probe, session, environment, this@DefaultRunner)
        }
        return session
    }
}
