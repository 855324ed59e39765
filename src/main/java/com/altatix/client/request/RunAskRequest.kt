/*
 * Defines what a question about the runner form carries: the files it mentions, an optional form
 * and field, and the earlier turns.
 */
package com.altatix.client.request

/** A question about the runner form, with the files the developer pointed at and the talk so far. */
data class RunAskRequest(
    val question: String,
    val mentions: List<String> = emptyList(),
    val form: RunConfigurationRequest? = null,
    val field: String? = null,
    val history: List<RunAskTurn> = emptyList(),
)

/**
 * One earlier question with the answer it got.
 */
data class RunAskTurn(val question: String, val answer: String)
