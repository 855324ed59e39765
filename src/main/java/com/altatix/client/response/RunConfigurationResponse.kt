package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A saved runner of the workspace [root]. */
data class RunConfigurationResponse(
    val id: String,
    val root: String,
    val definition: RunConfigurationRequest,
    val createdAt: Long,
    val updatedAt: Long,
    val position: Int? = null,
)
