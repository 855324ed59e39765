/*
 * Checks the listing of iOS simulators and physical devices built from xcrun's JSON output. Both
 * classes can take a function in place of running xcrun. When that function returns output that
 * cannot be read, or null, they give an empty list instead of failing.
 */
package com.altatix.runner.device

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

// The xcrun on the tests' PATH is the stand-in in stubs/, reading src/test/resources/xcrun.
class DevicesTest {
    @Test
    fun `simulators are the available iOS ones, booted first`() = runBlocking {
        // Only available iOS simulators are kept, with the booted one first.
        val simulators = Simulators().ios()
        assertEquals(
            listOf("iPhone 16 Pro iOS 18.6 true", "iPhone 16 iOS 18.6 false", "iPad Air 11-inch (M2) iOS 18.6 false", "iPhone 15 iOS 17.5 false"),
            simulators.map { "${it.name} ${it.platform} ${it.booted}" },
        )
        // The lambda's text replaces xcrun's output; text that is not JSON yields no simulators.
        assertEquals(emptyList(), Simulators { "not json" }.ios())
    }

    @Test
    fun `physical devices say whether they are ready and why not`() = runBlocking {
        // The text of steps before its first colon is the reason a device is not ready. It is null
        // for a ready device.
        val devices = PhysicalDevices().ios()
        assertEquals(
            listOf("Ada's iPhone cable null", "Ada's iPad network null", "Old iPhone cable Developer Mode is off", "Test iPhone network Not paired with this Mac"),
            devices.map { "${it.name} ${it.connection} ${it.steps?.substringBefore(":")}" },
        )
        // Ready exactly where steps is null.
        assertEquals(listOf(true, true, false, false), devices.map { it.ready })
        // No output at all yields no devices.
        assertEquals(emptyList(), PhysicalDevices { null }.ios())
    }
}
