package com.altatix.runner.ai

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.projectmodel.ProjectFiles

/**
 * The model behind scanning a project for run configurations. It suggests and drafts
 * configurations; it does not run them.
 */
interface RunAdvisor {
    /**
     * Suggest run configurations for the project. [known] are the configurations the
     * project already has.
     */
    suspend fun scan(
        project: ProjectFiles,
        known: List<RunConfigurationRequest>,
    ): List<RunSuggestionResponse>

    /**
     * One configuration for what the developer [asked], with [mentions] naming the files or
     * folders the developer pointed at.
     */
    suspend fun draft(
        project: ProjectFiles,
        asked: String,
        mentions: List<String> = emptyList(),
    ): RunConfigurationRequest

    /**
     * Answers a question about the project with one drafted configuration and an empty
     * answer text.
     */
    suspend fun ask(
        project: ProjectFiles,
        asked: RunAskRequest,
    ): RunAnswerResponse =
        RunAnswerResponse(
            "",
            draft(project, asked.question, asked.mentions),
        )
}
