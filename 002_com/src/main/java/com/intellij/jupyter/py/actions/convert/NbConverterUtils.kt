package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PySdkUtil
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.pythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object NbConverterUtils {
    suspend fun execNbConvertExportCode(project: Project, file: VirtualFile, format: String) {
        // With no SDK for the module or the project, this throws before any process starts.
        val sdk = findSdk(file, project) ?: throw IllegalStateException("Cannot find sdk for ${file.path}")
        // The returned stdout is ignored here; success is signalled only by returning without an
        // exception.
        execCommandLine(sdk, arrayOf(sdk.homePath, "-m", "jupyter", "nbconvert", "--to", format, file.path))
    }

    private suspend fun execCommandLine(sdk: Sdk, runArgs: Array<String?>): String {
        return withContext(Dispatchers.IO) {
            // A non-Python SDK is rejected with IllegalStateException rather than run.
            if (sdk.sdkType is PythonSdkType) {
                val pythonPath = sdk.homePath ?: throw IllegalStateException("Cannot find path for ${sdk.sdkType} SDK")
                // Runs from the interpreter's directory and waits until the process finishes.
                val output = PySdkUtil.getProcessOutput(File(pythonPath).parent, runArgs, -1)
                // Every non-zero code counts as failure, not just 1.
                if (output.exitCode != 0) {
                    throw JupyterNbConvertOperationException(output)
                }
                output.stdout
            }
            else throw IllegalStateException("SDK ${sdk.sdkType} is not python")
        }
    }

    /**
     * Prefers the SDK of the file's module and falls back to the project SDK; returns null when
     * neither exists.
     */
    private fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
        var sdk = PythonSdkUtil.findPythonSdk(ModuleUtil.findModuleForFile(virtualFile, project))
        if (sdk == null) {
            sdk = project.pythonSdk
        }
        return sdk
    }
}
