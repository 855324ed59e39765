package com.altatix.runner.toolchain

/** A command that runs some tests: [argv] in [cwd], found by the [toolchain] with that id. */
data class TestCommand(val toolchain: String, val cwd: String, val argv: List<String>)
