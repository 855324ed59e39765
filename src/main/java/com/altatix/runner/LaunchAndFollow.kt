/*
 * Starts the run's process, using the probe's definition when one is given and merging in any
 * extra environment, then follows it until it ends or is stopped. If launching throws, the session
 * is finished as "launch_failed" and nothing else starts. Otherwise output capture, an exit waiter
 * and an optional sampler run alongside a loop that waits for a stop request, process exit or a
 * capture error, then terminates the process. After a confirmed stop it waits a bounded time for
 * the exit status, the output drain and the probe listener, and sets the final state, exit code
 * and reason.
 */
package com.altatix.runner

import com.altatix.runner.instrument.ProbeChain
import com.altatix.runner.output.OutputCapture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds

/**
 * Launches the application, then observes its live output and exit until the run stops.
 */
internal suspend fun CoroutineScope.launchAndFollow(
    probe: ProbeChain?,
    session: RunSession,
    environment: Map<String, String>,
    runner: DefaultRunner,
) {
    val process = try {
        val configuration = if (probe == null) session.configuration
        else session.configuration.copy(definition = probe.definition)

        // With Kotlin's map plus, keys in the extra environment replace those already defined:
        // {A=1} + {A=2} gives A=2.
        val launched = if (environment.isEmpty()) configuration
        else configuration.copy(
            definition = configuration.definition.copy(env = configuration.definition.env + environment),
        )

        runner.launcher.launch(launched, this)
    } catch (error: Exception) {
        runner.histories.complete(session.history)
        val response = runner.ask {
            runner.finish(
                session,
                state = "launch_failed",
                exitCode = null,
                reason = "launch",
                error = error.message ?: "The application could not start.",
            )
            session.response
        }
        runner.ended(probe, response)
        return
    }

    val told = probe?.let { launch { session.told(it) } }

    val capture = OutputCapture(this, runner.histories, session.history, runner.limits, runner.now)
    val drain = capture.start(process)
    val exit = async { process.awaitExit() }
    val drainFailed = CompletableDeferred<Unit>()
    // Only a failed drain completes this signal, so a drain that ends normally never makes the
    // select below return "capture_failed".
    drain.invokeOnCompletion { error -> if (error != null) drainFailed.complete(Unit) }

    runner.ask {
        session.response = session.response.copy(
            state = if (session.stopReason == null) "running" else "stopping",
            pid = process.pid,
        )
        runner.publish()
    }

    // Docker runs are not sampled locally.
    val sampler = if (session.configuration.id.startsWith("docker:")) null
    else launch(Dispatchers.IO) { session.sample(process) }

    // After a failed stop, only a new stop request can end the wait.
    var retryingStop = false
    while (true) {
        val reason = if (retryingStop) session.stop.receive()
        else select<String> {
            session.stop.onReceive { it }
            exit.onAwait { "exit" }
            drainFailed.onAwait { "capture_failed" }
        }
        // The probe is told of stopping only for a requested stop or a capture error, not when the
        // app exited by itself.
        if (reason != "exit" && reason != "debug_exit") {
            probe?.stopping()
        }
        val stopped = try {
            process.terminate(runner.limits.graceMs, runner.limits.forceMs)
        } catch (error: Exception) {
            // A throwing terminate is handled the same as one that could not confirm the stop.
            false
        }
        if (!stopped) {
            runner.ask {
                val error = "Could not confirm that the app and its children stopped. Retry Stop before launching a replacement."
                session.response = session.response.copy(state = "stop_failed", reason = reason, error = error)
                session.notification.failed(error)
                runner.publish()
                session.stopResult?.complete(session.response)
                // A pending restart is rejected with 409 and cleared, so it cannot be completed
                // later by this run.
                session.restart?.completeExceptionally(RunnerException(409, error))
                session.restart = null
            }
            retryingStop = true
            continue
        }
        sampler?.cancelAndJoin()
        break
    }

    // The result is null when the exit status does not arrive within forceMs; a failed awaitExit
    // is kept as a failure, leaving exitCode null.
    val result = withTimeoutOrNull(runner.limits.forceMs.milliseconds) { runCatching { exit.await() } }
    val exitCode = result?.getOrNull()
    var outputError: String? = null
    val drained = try {
        // A drain that throws still counts as drained, so its readers are not cancelled; the error
        // is recorded instead.
        withTimeoutOrNull(runner.limits.drainMs.milliseconds) { drain.await(); true } ?: false
    } catch (error: Exception) {
        outputError = "Output capture stopped unexpectedly."
        true
    }

    if (!drained) {
        process.closeStreams()
        capture.cancelReaders()
        runCatching { drain.await() }.exceptionOrNull()?.let {
            // Cancellation from the cancelled readers is absorbed, and is rethrown only if this
            // scope itself has been cancelled.
            if (it is CancellationException) ensureActive()
        }
    }
    // Streams are closed on every path, including the undrained one that already closed them.
    process.closeStreams()
    runner.histories.complete(session.history)

    // The listener gets drainMs to finish its work and is cancelled after that.
    told?.let { listener ->
        withTimeoutOrNull(runner.limits.drainMs.milliseconds) { listener.join() } ?: listener.cancelAndJoin()
    }

    // The first cause found wins: a thrown drain, then a capture failure, then an incomplete
    // drain, then an unread exit status.
    outputError = outputError
        ?: capture.failure()
        ?: if (!drained) "The process ended before all output could be drained."
        else if (result != null && result.isSuccess) null
        else "The process stopped but its exit status could not be read."
    val response = runner.ask {
        val stopReason = session.stopReason
        val finalExitCode = when (stopReason) {
            null -> session.debugExitCode ?: exitCode
            else -> exitCode
        }
        // With no stop reason, exit code 0 and no output error give "exited"; exit code 1 or a
        // null code gives "failed".
        val finalState = when {
            stopReason != null -> "stopped"
            finalExitCode != 0 || outputError != null -> "failed"
            else -> "exited"
        }
        runner.finish(
            session,
            state = finalState,
            exitCode = finalExitCode,
            reason = stopReason ?: if (outputError == null) "exit" else "output_incomplete",
            error = outputError,
        )
        session.response
    }
    runner.ended(probe, response)
}
