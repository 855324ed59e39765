package com.altatix.runner.process

import com.altatix.client.response.RunConfigurationResponse
import kotlinx.coroutines.CoroutineScope

/** Starts the programs of run configurations. */
interface RunLauncher {

    /** Launches [configuration]. */
    suspend fun launch(configuration: RunConfigurationResponse, scope: CoroutineScope): RunProcess
}
