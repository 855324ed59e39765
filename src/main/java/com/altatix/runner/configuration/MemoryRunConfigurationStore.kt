/*
 * Keeps run configurations in memory, in a concurrent map keyed by id. put replaces any entry with
 * the same id, and delete ignores unknown ids. list keeps everything for a null root, or only
 * matching roots, and sorts a new list with the shared ORDER.
 */
package com.altatix.runner.configuration

import com.altatix.client.response.RunConfigurationResponse
import java.util.concurrent.ConcurrentHashMap

class MemoryRunConfigurationStore : RunConfigurationStore {
    private val values = ConcurrentHashMap<String, RunConfigurationResponse>()

    override fun list(root: String?): List<RunConfigurationResponse> =
        values.values
            .filter { root == null || it.root == root }
            .sortedWith(RunConfigurationStore.ORDER)

    override fun get(id: String): RunConfigurationResponse? = values[id]

    override fun put(configuration: RunConfigurationResponse) {
        values[configuration.id] = configuration
    }

    override fun delete(id: String) {
        values.remove(id)
    }
}
