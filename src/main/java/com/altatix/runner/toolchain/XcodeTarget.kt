package com.altatix.runner.toolchain

/**
 * A runnable Xcode target: built with [scheme] in [config], giving [product] (`X.app`, or a
 * command-line [tool]) for each of [platforms] ("ios", "macos").
 */
data class XcodeTarget(
    val name: String,
    val scheme: String,
    val config: String,
    val tool: Boolean,
    val product: String,
    val platforms: Set<String>,
    val deploymentTarget: String? = null,
    val arguments: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap(),
)
