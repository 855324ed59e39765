package com.altatix.runner.toolchain

import com.altatix.client.request.RunLaunch

/** POSIX shell words and scripts for suggestions that need a shell. */
object Shell {
    private val SAFE = Regex("[A-Za-z0-9_@%+=:,./-]+")

    /** [word] bare when it holds only safe characters, else single-quoted. */
    fun quote(word: String): String =
        if (SAFE.matches(word)) word else "'" + word.replace("'", "'\\''") + "'"

    /** A launch running [lines] with /bin/sh. */
    fun script(vararg lines: String): RunLaunch =
        RunLaunch(mode = "shell", shell = "/bin/sh", command = lines.joinToString("\n"))
}
