/*
 * Lists the folders where developer tools are often installed but missing from PATH.
 */
package com.altatix.process

import java.io.File
import java.nio.file.Path

/**
 * Builds its paths from the given home and environment alone, without checking that any folder
 * exists.
 */
object ProgramFolders {
    /**
     * Folders where developer tools are commonly installed though a desktop app's PATH often lacks
     * them: per-user tool folders under [home], then the system-wide package manager folders.
     */
    fun installed(home: Path, env: Map<String, String>): List<Path> {
        // GOPATH may list several workspaces; each keeps its tools in bin.
        val go = env["GOPATH"].orEmpty().split(File.pathSeparatorChar).filter(String::isNotBlank)
            .map { Path.of(it).resolve("bin") }
            .ifEmpty { listOf(home.resolve("go/bin")) }
        // The order is .local/bin, .cargo/bin, the Go bins, deno, bun, then the system folders.
        // GOPATH "/a:/b" on Unix gives /a/bin and /b/bin; with no GOPATH it gives ~/go/bin.
        return listOf(home.resolve(".local/bin"), home.resolve(".cargo/bin")) + go + listOf(
            home.resolve(".deno/bin"),
            home.resolve(".bun/bin"),
            Path.of("/opt/homebrew/bin"),
            Path.of("/usr/local/bin"),
        )
    }
}
