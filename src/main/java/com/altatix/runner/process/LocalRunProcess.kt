package com.altatix.runner.process

import com.altatix.process.ProcessTree
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [RunProcess] backed by a local [Process], tracking its descendant tree so the whole group is
 * reported and torn down — not just the immediate child.
 *
 * # Why snapshot descendants instead of walking at stop time
 *
 * `destroy()`/`destroyForcibly()` on a handle signal **only that process**; descendants survive.
 * Walking the tree only after the child has died is useless because the reparented children have
 * already left `pid`'s subtree.
 *
 * So we keep a **cache of every descendant we have ever seen**, refreshed while processes are still
 * alive. Snapshotting before death is what keeps re-parented grandchildren reachable after
 * [Process.waitFor] returns. An entry is dropped only when its process is confirmed gone.
 *
 * # Discovery is adaptive, not fixed
 *
 * The sampler samples fast at first, so children spawned shortly after start are caught before they
 * can be reparented, and backs off once the tree settles.
 */
class LocalRunProcess internal constructor(private val process: Process, scope: CoroutineScope) : RunProcess {

    private val root: ProcessHandle = process.toHandle()
    private val known = ConcurrentHashMap<Long, ProcessHandle>()

    override val pid: Long = process.pid()
    override val stdout: InputStream = process.inputStream
    override val stderr: InputStream = process.errorStream

    init {
        // Taking a snapshot in the constructor catches children that appear before the sampler's
        // first run.
        remember()
    }

    private val sampler =
        scope.launch(Dispatchers.IO) {
            val start = System.nanoTime()
            while (isActive) {
                remember()
                // The first 5 s after start sleep 50 ms between snapshots, so about 100 samples,
                // and later ones sleep 250 ms.
                delay((if (System.nanoTime() - start < EAGER_NANOS) EAGER_MS else SETTLED_MS).milliseconds)
            }
        }

    override fun handles(): List<ProcessHandle> =
        (known.values + root).filter { it.isAlive }

    override suspend fun awaitExit(): Int = process.onExit().await().exitValue()

    override suspend fun terminate(graceMs: Long, forceMs: Long): Boolean {
        val graceful = stop(forceful = false, timeout = graceMs)
        // The forceful pass runs only if the graceful one timed out. The worst case is graceMs +
        // forceMs.
        val done = graceful || stop(forceful = true, timeout = forceMs)
        // Sampling continues after a failed terminate, so processes that survive stay tracked for
        // a later call.
        if (done) sampler.cancel()
        return done
    }

    override fun closeStreams() {
        runCatching { stdout.close() }
        runCatching { stderr.close() }
        // Once every observed process is gone, nothing remains to snapshot.
        if (!root.isAlive && known.values.none { it.isAlive }) sampler.cancel()
    }

    /** Fold the live descendant tree into [known]; prune entries for processes that have exited. */
    private fun remember() {
        // Handles are pruned before the walk so that dead entries are not chosen as walk roots.
        known.entries.removeIf { !it.value.isAlive }

        // Walk from the direct child, plus any orphan whose parent was never tracked. Re-walking
        // already-seen handles is idempotent, so a conservative top set costs nothing and guarantees
        // that re-parented subtrees are folded in.
        val rootAlive = root.isAlive
        val tops = buildList {
            if (rootAlive) add(root)
            known.values.forEach { handle ->
                val parent = handle.parent().map { it.pid() }.orElse(-1L)
                // A tracked process counts as a walk root when its parent is not this child, or
                // when the child itself has died, because in either case its subtree is no longer
                // reachable from root.
                val reparented = parent != pid || !rootAlive
                // Handles whose parent is already tracked are skipped, since walking that parent
                // reaches them anyway.
                if (reparented && !known.containsKey(parent)) add(handle)
            }
        }
        tops.forEach { top -> ProcessTree.descendants(top).forEach { known[it.pid()] = it } }
    }

    /**
     * Signal everything currently known plus the root, and keep doing so until nothing tracked is
     * alive or [timeout] elapses. Looping catches entries discovered after the first signal.
     */
    private suspend fun stop(forceful: Boolean, timeout: Long): Boolean =
        withTimeoutOrNull(timeout.milliseconds) {
            // Each handle is signalled at most once per stop call, so the 20 ms poll sends no
            // repeated signals. A forceful pass uses a fresh set and signals everything again.
            val signalled = HashSet<ProcessHandle>()
            while (true) {
                remember()
                val targets = known.values + root
                targets.forEach { handle ->
                    if (handle.isAlive && signalled.add(handle)) {
                        if (forceful) handle.destroyForcibly() else handle.destroy()
                    }
                }
                // This reads liveness after signalling, so a process that ignores the signal keeps
                // the loop running until the timeout.
                if (targets.none(ProcessHandle::isAlive)) break
                delay(20.milliseconds)
            }
            true
        } ?: false

    private companion object {
        /** Sample eagerly for this long after spawn. */
        const val EAGER_NANOS = 5_000_000_000L
        const val EAGER_MS = 50L
        const val SETTLED_MS = 250L
    }
}
