/*
 * Checks that SqliteRunConfigurationStore keeps configurations across closing and reopening the
 * same data folder. It covers an update, a delete and per-root ordering, using the same
 * configurations as the in-memory store test.
 */
package com.altatix.runner.configuration

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SqliteRunConfigurationStoreTest {
    private fun request(name: String) = RunConfigurationRequest(name, RunLaunch(executable = "echo", args = listOf(name)), ".")

    @Test
    fun `configurations outlive a reopen, in order and by root`() {
        // A nested folder that does not exist yet, so open has to create it.
        val data = Files.createTempDirectory("data").resolve("nested")
        val one = Files.createTempDirectory("one").toRealPath()
        val two = Files.createTempDirectory("two").toRealPath()
        val first = ConfigurationValidation.configuration(one, request("first"), null, now = 20)
        val second = ConfigurationValidation.configuration(one, request("second"), null, now = 10)
        val placed = ConfigurationValidation.configuration(one, request("placed"), null, now = 30).copy(position = 0)
        val elsewhere = ConfigurationValidation.configuration(two, request("elsewhere"), null, now = 5)
        SqliteRunConfigurationStore.open(data).use { store ->
            listOf(first, second, placed, elsewhere).forEach(store::put)
            // Passing second as the existing configuration replaces it under the same id, now
            // named "renamed", still created at 10.
            store.put(ConfigurationValidation.configuration(one, request("renamed"), second, now = 40))
            // Deleting placed removes the position-0 entry from one's list.
            store.delete(placed.id)
        }

        SqliteRunConfigurationStore.open(data).use { store ->
            assertEquals(listOf("renamed", "first"), store.list(one.toString()).map { it.definition.name })
            assertEquals(listOf(elsewhere), store.list(two.toString()))
            assertEquals(3, store.list().size)
            // A configuration read back by id equals the one put.
            assertEquals(first, store.get(first.id))
        }
    }
}
