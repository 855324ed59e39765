package com.altatix.projectmodel

/**
 * One word of a shell command: [text] as written; [literal] its value after quote removal, null
 * when the shell would expand it (parameters, commands, globs, `~`); [substitutes] when it holds
 * `$…` or backquotes.
 */
data class ShellWord(val text: String, val literal: String?, val substitutes: Boolean)
