/*
 * Defines lookup, listing, saving and removal of run configurations by id; close does nothing
 * unless an implementation overrides it.
 */
package com.altatix.runner.configuration

import com.altatix.client.response.RunConfigurationResponse

interface RunConfigurationStore : AutoCloseable {
    fun list(root: String? = null): List<RunConfigurationResponse>
    fun get(id: String): RunConfigurationResponse?
    fun put(configuration: RunConfigurationResponse)
    fun delete(id: String)
    override fun close() {}

    companion object {
        /**
         * false sorts before true, so entries with a position come first in position order; the
         * rest follow by createdAt, with id breaking ties.
         */
        val ORDER = compareBy<RunConfigurationResponse>({ it.position == null }, { it.position ?: 0 }, { it.createdAt }, { it.id })
    }
}
