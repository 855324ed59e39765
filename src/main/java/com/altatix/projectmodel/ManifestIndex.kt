/*
 * Indexes project files by their file name, leaving out skipped folders, to find manifests by
 * name.
 */
package com.altatix.projectmodel

/** The project's files by file name, with skipped folders left out. */
class ManifestIndex(files: List<String>) {
    /**
     * A file name may map to several paths.
     */
    private val byName: Map<String, List<String>> = files
        .filterNot(SkippedFolders::skipped)
        .groupBy { it.substringAfterLast('/') }

    /** The paths whose file name is one of [names], shallowest first. */
    fun named(names: Collection<String>): List<String> =
        names.flatMap { byName[it].orEmpty() }
            .distinct()
            .sortedWith(compareBy({ it.count { char -> char == '/' } }, { it }))
}
