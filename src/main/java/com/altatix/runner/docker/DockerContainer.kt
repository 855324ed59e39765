/*
 * Holds one discovered Docker container, with its optional Compose service name.
 */
package com.altatix.runner.docker

data class DockerContainer(
    val id: String,
    val name: String,
    val image: String,
    val service: String? = null,
)
