/*
 * Checks GradleScripts.parse on a Kotlin and a Groovy build script, where comments and string
 * contents must not be taken for declarations.
 */
package com.altatix.projectmodel.gradle

import kotlin.test.Test
import kotlin.test.assertEquals

class GradleScriptsTest {
    @Test
    fun `reads declarations, not comments or strings, in both DSLs`() {
        val kts = GradleScripts.parse(
            "build.gradle.kts",
            """
            plugins {
                // id("io.quarkus")
                id("org.jetbrains.kotlin.jvm") version "2.0.0" apply false
                `java-library`
                alias(libs.plugins.compose.desktop)
            }
            /* apply(plugin = "io.ktor.plugin") */
            val note = "application { }"
            tasks {
                register<Copy>("pack") { description = "Packs \"dist\" { now }" }
            }
            dependencies {
                implementation(platform("org.springframework.boot:spring-boot-dependencies:3.3.0"))
                implementation(libs.ktor.core)
                testImplementation("org.junit.jupiter:junit-jupiter:5.10.0") { exclude(group = "x") }
            }
            """.trimIndent(),
        )
        // The catalog key compose_desktop is what the alias libs.plugins.compose.desktop resolves
        // through.
        val catalog = GradleVersionCatalog.plugins("[plugins]\ncompose_desktop = { id = \"org.jetbrains.compose\" }")
        // The commented id, the block comment and the declaration with apply false give no
        // entries; only the backquoted name and the catalog alias do.
        assertEquals(listOf("java-library", "org.jetbrains.compose"), kts.plugins.map { it.resolved(catalog) })
        // Braces and escaped quotes inside the description string do not end the task block.
        assertEquals(listOf(GradleTask("pack", "Packs \"dist\" { now }")), kts.tasks)
        // Only a literal string has a coordinate; platform(...) and a catalog accessor give null.
        assertEquals(listOf(null, null, "org.junit.jupiter:junit-jupiter:5.10.0"), kts.dependencies.map { it.coordinate })
        // The application block inside the note string is not a declaration.
        assertEquals(null, kts.application)
        // A broken table header yields an empty map.
        assertEquals(emptyMap(), GradleVersionCatalog.plugins("[plugins"))

        val groovy = GradleScripts.parse(
            "build.gradle",
            """
            apply plugin: 'application'
            task bundle(type: Zip) { description 'Zips it' }
            android {
                defaultConfig { applicationId "com.a" }
                buildTypes { release { applicationIdSuffix '.rel' } }
            }
            """.trimIndent(),
        )
        // Groovy's "apply plugin:" form yields one plugin.
        assertEquals(listOf(GradlePlugin("application", false)), groovy.plugins)
        assertEquals(listOf(GradleTask("bundle", "Zips it")), groovy.tasks)
        assertEquals(GradleAndroid(null, "com.a"), groovy.android)
    }
}
