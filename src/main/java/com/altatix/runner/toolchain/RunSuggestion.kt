package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/** One runnable thing a toolchain found: [definition], with optional [setup] to get it running. */
data class RunSuggestion(
    val definition: RunConfigurationRequest,
    val reason: String,
    val setup: Setup? = null,
    val actions: Map<String, RunConfigurationRequest> = emptyMap(),
)
