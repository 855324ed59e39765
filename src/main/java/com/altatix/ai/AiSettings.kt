package com.altatix.ai

/**
 * Where the chat model is: an OpenAI-compatible server's [baseUrl] (e.g. `http://127.0.0.1:8080/v1`),
 * the [model] to ask and the [apiKey] it wants (blank when it wants none).
 */
data class AiSettings(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
) {
    /** A server and a model are set. */
    val available: Boolean get() = baseUrl.isNotBlank() && model.isNotBlank()
}
