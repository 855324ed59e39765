/*
 * Reads a pom through SafeXml into its packaging and the plugins it names, using the XML exactly
 * as written. Packaging falls back to "jar" when absent or blank. Each plugin element
 * SafeXml.elements returns is reduced to its groupId and artifactId, and repeats are removed.
 */
package com.altatix.projectmodel.maven

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SafeXml
import org.w3c.dom.Element

/** A plugin a pom names: [groupId] as written (null when left out) and [artifactId]. */
data class MavenArtifact(val groupId: String?, val artifactId: String)

/** What a pom says of itself: its [packaging] and the plugins it [mentioned]. */
data class Pom(val packaging: String, val mentioned: List<MavenArtifact>)

/** The poms of a project, read as written (no parents, profiles or properties resolved). */
class MavenPoms(private val project: ProjectFiles) {
    /** The pom at [manifest], or null when it is missing, unreadable or not XML. */
    fun pom(manifest: String): Pom? {
        val document = project.read(manifest)?.let(SafeXml::parse) ?: return null
        // Only a direct child of the root element counts, so a packaging tag nested elsewhere is
        // not read.
        val packaging = child(document.documentElement, "packaging")?.ifBlank { null } ?: "jar"
        val plugins = SafeXml.elements(document, "plugin").mapNotNull { plugin ->
            child(plugin, "artifactId")?.ifBlank { null }?.let { MavenArtifact(child(plugin, "groupId"), it) }
        }
        // Removes only identical groupId and artifactId pairs, so the same artifact with and
        // without a groupId appears twice.
        return Pom(packaging, plugins.distinct())
    }

    /** The trimmed text of [parent]'s first child element named [tag]. */
    private fun child(parent: Element, tag: String): String? {
        val nodes = parent.childNodes
        // Looks only at direct child elements and takes the first with exactly that tag name; a
        // present but empty tag gives "" rather than null.
        return (0 until nodes.length).map(nodes::item).filterIsInstance<Element>()
            .firstOrNull { it.tagName == tag }?.textContent?.trim()
    }
}
