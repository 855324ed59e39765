package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A runner a toolchain or the model proposes; [source] is the manifest's path. */
data class RunSuggestionResponse(
    val toolchain: String,
    val label: String,
    val source: String,
    val reason: String,
    val definition: RunConfigurationRequest,
    val setup: String? = null,
)
