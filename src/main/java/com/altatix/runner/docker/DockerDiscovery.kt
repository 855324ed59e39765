/*
 * Pairs whether Docker answered with the containers found.
 */
package com.altatix.runner.docker

data class DockerDiscovery(val available: Boolean, val containers: List<DockerContainer>)
