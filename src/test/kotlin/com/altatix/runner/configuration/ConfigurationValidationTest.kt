/*
 * Checks how ConfigurationValidation builds configurations and what it refuses, how
 * MemoryRunConfigurationStore orders them per root, and that a configuration response survives a
 * JSON round trip. Times come from the now argument, so the expected order is exact.
 */
package com.altatix.runner.configuration

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.RunnerException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConfigurationValidationTest {
    /**
     * By default the request echoes its own name in the root folder.
     */
    private fun request(name: String, launch: RunLaunch = RunLaunch(executable = "echo", args = listOf(name)), cwd: String = ".") =
        RunConfigurationRequest(name, launch, cwd)

    @Test
    fun `saved configurations are listed in order and by root`() {
        val one = Files.createTempDirectory("one").toRealPath()
        val two = Files.createTempDirectory("two").toRealPath()
        val store = MemoryRunConfigurationStore()
        // The now values are deliberately out of order: second is 10, first 20, placed 30 but with
        // position 0. The "elsewhere" configuration sits under another root.
        val first = ConfigurationValidation.configuration(one, request("first"), null, now = 20)
        val second = ConfigurationValidation.configuration(one, request("second"), null, now = 10)
        val placed = ConfigurationValidation.configuration(one, request("placed"), null, now = 30).copy(position = 0)
        val elsewhere = ConfigurationValidation.configuration(two, request("elsewhere"), null, now = 5)
        listOf(first, second, placed, elsewhere).forEach(store::put)

        // The expected order is placed first for its position 0, then second (created at 10)
        // before first (created at 20). The "elsewhere" configuration is not under this root.
        assertEquals(listOf("placed", "second", "first"), store.list(one.toString()).map { it.definition.name })
        // Without a root, all four configurations are listed.
        assertEquals(4, store.list().size)
        // Passing first as the existing configuration keeps its id and createdAt of 20, and sets
        // updatedAt to the new now of 40.
        val updated = ConfigurationValidation.configuration(one, request("renamed"), first, now = 40)
        assertEquals(listOf(first.id, 20L, 40L), listOf(updated.id, updated.createdAt, updated.updatedAt))
    }

    @Test
    fun `definitions that cannot run are refused with 400`() {
        // An exec launch with no executable, a cwd that climbs out of the folder through "..", and
        // a group that names the same member twice.
        val refused = listOf(
            request("no program", RunLaunch(mode = "exec", args = listOf("x"))),
            request("outside", cwd = "a/../../x"),
            request("twice", RunLaunch(mode = "group", members = listOf("a", "a"))),
        )
        for (definition in refused) {
            // The definition's name is the assertion message, so a failure shows which case passed
            // validation.
            val failure = assertFailsWith<RunnerException>(definition.name) { ConfigurationValidation.definition(definition) }
            assertEquals(400, failure.status)
        }
    }

    @Test
    fun `a configuration written as JSON reads back equal`() {
        val configuration = RunConfigurationResponse(
            "id-1", "/work", request("api", RunLaunch(mode = "shell", shell = "/bin/sh", command = "echo hi")).copy(env = mapOf("A" to "1"), appUrl = "http://localhost:8080"),
            createdAt = 1, updatedAt = 2, position = 3,
        )
        assertEquals(configuration, Json.mapper.readValue(Json.write(configuration), RunConfigurationResponse::class.java))
    }
}
