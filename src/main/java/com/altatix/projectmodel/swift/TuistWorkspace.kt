package com.altatix.projectmodel.swift

/** A Tuist Workspace.swift's `Workspace(name:`. */
data class TuistWorkspace(val name: String) {
    companion object {
        /** Null without a `Workspace(name: "…"`. */
        fun read(text: String): TuistWorkspace? =
            SwiftCalls(text).let { swift -> swift.string(swift.call("Workspace")?.get("name"))?.let(::TuistWorkspace) }
    }
}
