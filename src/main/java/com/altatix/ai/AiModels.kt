/*
 * Builds an OpenAI-compatible chat model from the settings. It sends requests to that model on the
 * IO dispatcher. Any failure except cancellation becomes an AiFailure with code AI_FAILED.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The chat model of [settings], reached through any OpenAI-compatible server.
 */
class AiModels(val settings: AiSettings) {
    /**
     * Built on the first chat, so constructing AiModels never uses the settings' values.
     */
    private val model: OpenAiChatModel by lazy {
        // A blank key is passed as null.
        OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey.ifBlank { null })
            .modelName(settings.model)
            // A local model reading a whole project can take longer than the library's one minute.
            .timeout(Duration.ofMinutes(3))
            .build()
    }

    /** Sends [request] off the caller's thread; [purpose] names the request in a failure. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse = try {
        // If the coroutine is cancelled, the blocked thread is interrupted.
        runInterruptible(Dispatchers.IO) { model.chat(request) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown untouched, so it is never reported as a model failure.
        throw e
    } catch (e: Exception) {
        // When the cause has no message, its class name is shown instead.
        throw AiFailure("AI_FAILED", "The model could not answer the $purpose request: ${e.message ?: e.javaClass.simpleName}")
    }
}
