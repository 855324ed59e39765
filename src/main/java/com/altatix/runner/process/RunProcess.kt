package com.altatix.runner.process

import java.io.InputStream

/** A running program. */
interface RunProcess {

    /** Operating-system process id. */
    val pid: Long

    /** Standard output pipe. */
    val stdout: InputStream

    /** Standard error pipe. */
    val stderr: InputStream

    /** [ProcessHandle]s belonging to the program; none by default. */
    fun handles(): List<ProcessHandle> = emptyList()

    /** Suspends until the program exits and returns its exit status. */
    suspend fun awaitExit(): Int?

    /** Stops the program. */
    suspend fun terminate(graceMs: Long, forceMs: Long): Boolean

    /** Closes the program's pipes. */
    fun closeStreams()
}
