package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.python.script.PythonScript

/**
 * A runnable Python entry point: the parsed [PythonScript] plus its run [definition].
 */
data class PythonScriptRun(val script: PythonScript, val definition: RunConfigurationRequest)
