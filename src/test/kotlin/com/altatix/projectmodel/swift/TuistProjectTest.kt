/*
 * Checks TuistProject.read on the older Target(...) form, and that manifests without a named
 * Project or Workspace constructor read as null.
 */
package com.altatix.projectmodel.swift

import kotlin.test.Test
import kotlin.test.assertEquals

class TuistProjectTest {
    @Test
    fun `reads the older Target form and needs a named Project or Workspace`() {
        val project = TuistProject.read(
            """
            let project = Project(name: "Legacy", targets: [
                Target(name: "Legacy", platform: .iOS, product: .app, bundleId: "io.legacy",
                       deploymentTarget: .iOS(targetVersion: "15.0", devices: [.iphone, .ipad])),
            ])
            """.trimIndent(),
        )
        // The .iOS platform and the targetVersion "15.0" become the target's platforms and
        // minimum.
        assertEquals(TuistProject("Legacy", listOf(TuistProject.Target("Legacy", "app", setOf("iOS"), "15.0")), emptyList()), project)
        // Project.app(...) is not the Project(...) constructor, and a Workspace without a name is
        // refused.
        assertEquals(null, TuistProject.read("let project = Project.app(name: \"X\")"))
        assertEquals(null, TuistWorkspace.read("let workspace = Workspace(projects: [\".\"])"))
    }
}
