/*
 * Finds Docker servers and Docker run configurations, connects to a server asynchronously, and
 * selects an image node in the Services tree. Connection work is exposed as CompletableFutures,
 * and thenApplyAsyncOnEdt moves a follow-up step onto the UI thread through invokeLater.
 * connectAndSelectImage chains three steps in order: getOrCreateTemporaryConnection, then
 * computeDeployments on the same server's connection, then the node selector.
 */
package com.intellij.docker.utils

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerServerRuntimeInstance
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.execution.RunManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.runtime.ServerConnection
import com.intellij.remoteServer.runtime.ServerConnectionManager
import com.intellij.remoteServer.util.ServerRuntimeException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A Docker run configuration and what it deploys. */
class DockerRunConfig(val config: DeployToServerRunConfiguration<*>, val deploymentConfiguration: DockerDeploymentConfiguration)

object DockerUtils {
  @JvmStatic
  fun getDockerServers(): List<RemoteServer<*>> = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())

  /** The server's connection, connected; it fails with the connection's error. */
  @JvmStatic
  fun getOrCreateTemporaryConnection(server: RemoteServer<*>): CompletableFuture<DockerServerRuntimeInstance> {
    // Completed from the connect callback, so the caller gets the future at once and the outcome
    // arrives whenever connect reports back.
    val result = CompletableFuture<DockerServerRuntimeInstance>()
    val connection = ServerConnectionManager.getInstance().getOrCreateConnection(server)
    connection.connect {
      // If the runtime instance is null or not a Docker one after connecting, the future fails
      // with the connection's status text as its message.
      val instance = connection.runtimeInstance as? DockerServerRuntimeInstance
      if (instance != null) result.complete(instance) else result.completeExceptionally(ServerRuntimeException(connection.statusText))
    }
    return result
  }

  @JvmStatic
  fun getDockerRunConfigs(project: Project): List<DockerRunConfig> =
    RunManager.getInstance(project).allConfigurationsList.filterIsInstance<DeployToServerRunConfiguration<*>>()
      .filter { it.serverType is DockerCloudType }
      .mapNotNull { config -> (config.deploymentConfiguration as? DockerDeploymentConfiguration)?.let { DockerRunConfig(config, it) } }
}

/**
 * Runs each task later on the event dispatch thread via the application's invokeLater.
 */
private val EDT = Executor { ApplicationManager.getApplication().invokeLater(it) }

/**
 * Unlike thenApply, fn runs on the EDT rather than on the completing thread; an exceptional
 * completion skips fn and passes through.
 */
fun <T, R> CompletableFuture<T>.thenApplyAsyncOnEdt(fn: (T) -> R): CompletableFuture<R> = thenApplyAsync({ fn(it) }, EDT)

/** Connects to [server], lists its deployments again and selects the image named [imageName] under Images. */
fun connectAndSelectImage(server: RemoteServer<*>, imageName: String, project: Project): CompletableFuture<Unit> =
  DockerUtils.getOrCreateTemporaryConnection(server).thenApply {
    // Looks the connection up again by server; the DockerServerRuntimeInstance passed into this
    // lambda is not used.
    val connection: ServerConnection<*> = ServerConnectionManager.getInstance().getOrCreateConnection(server)
    connection.computeDeployments {
      // presentableName may hold several comma-separated names; each is trimmed and compared
      // exactly, e.g. "app:1, app:latest" matches imageName "app:latest".
      val image = connection.deployments.mapNotNull { it.runtime as? DockerImageRuntime }
        .firstOrNull { runtime -> runtime.presentableName?.split(",")?.any { it.trim() == imageName } == true }
      // When no image matched, the node is looked for by imageName itself under the Images group.
      RemoteServersDeploymentManager.getInstance(project).nodeSelector
        .select(connection, image?.applicationName ?: imageName, DockerGroupRuntime.ImagesGroup.displayName())
    }
  }
