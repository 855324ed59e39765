package com.altatix.process

/** A command to run: the program and its arguments, with stderr merged into the output or discarded. */
data class ProcessSpec(val words: List<String>, val mergeErrors: Boolean = false)
