package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** An answer about the runner form, with a runner to fill it when there is one. */
data class RunAnswerResponse(val answer: String, val runner: RunConfigurationRequest? = null)
