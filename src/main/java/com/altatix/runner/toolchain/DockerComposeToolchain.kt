package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** One "bring the whole stack up" run for the file, plus one per service (up to [MAX_SERVICES])
 *  when the file has at least two. The service names are read straight from the YAML, and each
 *  service's first published port that isn't a known non-HTTP port becomes its browser link.
 *
 *  The launch passes `-f <the manifest itself>`, so compose uses exactly that file. */
class DockerComposeToolchain : RunToolchain {
  override val id = "docker"

  override val label = "Docker Compose"

  override val manifests =
    setOf("compose.yaml", "compose.yml", "docker-compose.yaml", "docker-compose.yml")

  override fun suggest(
    manifest: String,
    project: ProjectFiles,
  ): List<RunSuggestion> {
    val text = project.read(manifest) ?: return emptyList()
    val root = runCatching { YAML.readTree(text) }.getOrNull() ?: return emptyList()
    val services = root.get("services")?.takeIf { it.isObject } ?: return emptyList()
    val dir = ProjectFiles.parent(manifest)
    // Only the file name is passed to `-f`, which resolves because the working directory is the
    // manifest's own folder.
    val file = manifest.substringAfterLast('/')
    val folder = dir.substringAfterLast('/').ifEmpty { project.name }
    val names = services.propertyNames().toList()

    val stack =
      RunSuggestion(
        definition =
          RunConfigurationRequest(
            name = "$folder: compose up",
            launch = composeUp(file),
            cwd = ProjectFiles.cwd(dir),
            toolchain = id,
          ),
        reason =
          "Docker Compose: ${names.size} service${if (names.size == 1) "" else "s"} " +
            "(${names.take(4).joinToString()}${if (names.size > 4) ", …" else ""})",
      )
    // a one-service file's "stack" and its single service are the same thing - offer the stack alone
    if (names.size < 2) return listOf(stack)

    return listOf(stack) +
      names.take(MAX_SERVICES).map { name ->
        val service = services.get(name)
        RunSuggestion(
          definition =
            RunConfigurationRequest(
              name = "$folder: $name",
              launch = composeUp(file, name),
              cwd = ProjectFiles.cwd(dir),
              appUrl = address(service),
              toolchain = id,
            ),
          reason = service?.get("image")?.asString()?.let { "Docker Compose service, image $it" } ?: "Docker Compose service, built here",
        )
      }
  }

  private fun address(service: JsonNode?): String? {
    if (service == null) return null
    val ports = service.get("ports")?.takeIf { it.isArray } ?: return null
    for (entry in ports) {
      // long syntax (`- target: 5432, published: 5432`) or short (`- "8080:8080"`) - compose takes both
      val published =
        if (entry.isObject) {
          // A long-syntax entry without `published` gives null here and is skipped like an
          // unpublished port.
          entry.get("published")?.asString()
        } else {
          HOST_PORT.find(entry.asString())?.groupValues?.get(1)
        }
      // A non-numeric value (for example an unexpanded variable or a range) or a listed non-HTTP
      // port is skipped, and the next entry is tried.
      val port = published?.toIntOrNull()?.takeUnless { it in NOT_HTTP }
      if (port != null) return "http://localhost:$port"
    }
    return null
  }

  private fun composeUp(
    file: String,
    vararg service: String,
  ) = RunLaunch(executable = "docker", args = listOf("compose", "-f", file, "up") + service)

  private companion object {
    const val MAX_SERVICES = 12
    val YAML = YAMLMapper.builder().build()

    /** The published host port of a short-syntax ports entry - `8080` in `8080:80`, not the
     *  container's own `80` next to it. Entries with only a container port (`"9090"`)
     *  publish nothing, so do not match. */
    val HOST_PORT = "(?:[\\d.]+:)?(\\d+):\\d+(?:/\\w+)?$".toRegex()

    /** Well-known non-HTTP ports (databases, brokers, caches) that get no browser link. */
    val NOT_HTTP =
      setOf(
        5432,
        3306,
        6379,
        27017,
        5672,
        9092,
        11211,
      )
  }
}
