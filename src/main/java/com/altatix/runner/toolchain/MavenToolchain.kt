package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers
import com.altatix.projectmodel.maven.MavenPoms

/** Maven projects: run goals for the build plugins a pom declares. */
class MavenToolchain : RunToolchain {
    override val id = "maven"
    override val label = "Maven"
    override val manifests = setOf("pom.xml")
    override val testExtensions = setOf("kt", "java", "groovy", "scala")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        // Packaging "pom" marks an aggregator or parent with no code of its own, so it yields
        // nothing to run.
        val pom = MavenPoms(project).pom(manifest)?.takeIf { it.packaging != "pom" } ?: return emptyList()
        val declared = pom.mentioned.map { it.artifactId }.toSet()
        // GOALS order sets priority: a pom declaring both spring-boot-maven-plugin and
        // exec-maven-plugin gets only spring-boot:run, one suggestion.
        val (_, goal, reason) = GOALS.firstOrNull { it.first in declared }
            ?: return emptyList() // nothing we can confirm is mentioned: we don't guess at one
        val dir = ProjectFiles.parent(manifest)
        val maven = BuildWrappers.maven(dir, project)
        // A manifest at the repository root has an empty parent dir, so the module name falls back
        // to the project name.
        val module = dir.substringAfterLast('/').ifEmpty { project.name }
        // Setup steps come before the run itself.
        val setup = listOfNotNull(
            BuildWrappers.mavenWrapperDir(dir, project)?.let { SetupTasks.runnable(module, it, "mvnw", project) },
            SetupTasks.envFile(module, dir, project),
        )
        // Setup suggestions come first in the returned list, so they appear before the run they
        // prepare.
        return setup + RunSuggestion(
            RunConfigurationRequest(
                name = "$module: ${goal.substringAfterLast(' ')}",
                launch = RunLaunch(executable = maven, args = goal.split(' ')),
                cwd = ProjectFiles.cwd(dir),
            ),
            reason,
        )
    }

    override fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand? {
        val dir = ProjectFiles.parent(manifest)
        val maven = BuildWrappers.maven(dir, project)
        // Surefire selects by class name, and a test file holds a class of that name.
        val classes = tests.map { it.substringAfterLast('/').substringBeforeLast('.') }.distinct()
        // An empty [tests] list still yields a command, with an empty -Dtest value.
        return TestCommand(id, ProjectFiles.cwd(dir), listOf(maven, "-Dtest=${classes.joinToString(",")}", "test"))
    }

    private companion object {
        /** (plugin artifactId, goal, reason) in the order we prefer to present. */
        val GOALS = listOf(
            Triple("spring-boot-maven-plugin", "spring-boot:run", "Spring Boot plugin"),
            Triple("quarkus-maven-plugin", "quarkus:dev", "Quarkus plugin"),
            Triple("micronaut-maven-plugin", "mn:run", "Micronaut plugin"),
            Triple("javafx-maven-plugin", "javafx:run", "JavaFX plugin"),
            Triple("jetty-maven-plugin", "jetty:run", "Jetty plugin: the web app in an embedded Jetty"),
            Triple("exec-maven-plugin", "compile exec:java", "exec plugin"),
        )
    }
}
