/*
 * Lists the live descendants of a process.
 */
package com.altatix.process

object ProcessTree {
    /** Every live process below [handle]: children, their children, and so on. */
    fun descendants(handle: ProcessHandle): List<ProcessHandle> = handle.descendants().toList()
}
