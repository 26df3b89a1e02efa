// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.remote

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.remote.CredentialsType
import com.intellij.remote.RemoteCredentials
import java.util.function.Consumer

enum class PySyncDirection { LOCAL_TO_REMOTE, REMOTE_TO_LOCAL }

/** Keeps a new project's files in step with a remote interpreter's copy. */
interface PyProjectSynchronizer {
  fun syncProject(module: Module, direction: PySyncDirection, callback: Consumer<Boolean>?, vararg fileNames: String)
}

interface PyRemoteSdkAdditionalData : SdkAdditionalData {
  fun getRemoteConnectionType(): CredentialsType<*>
  fun getRemoteCredentials(project: Project?, allowSynchronousInteraction: Boolean): RemoteCredentials
}

/** The same interpreter, run without sudo. */
class PyRemoteSdkWithoutSudo(sdk: Sdk) : Sdk(sdk.name, sdk.homePath, sdk.sdkType, sdk.getSdkAdditionalData())
