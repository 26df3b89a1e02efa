// Stand-in for the host (remote servers: connections and deployments): called members only.
package com.intellij.remoteServer.runtime

import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

/** Runs server tasks; the stand-in runs each one at once on the calling thread. */
class ServerTaskExecutor {
  /**
   * A task that throws makes submit itself throw, and the Future it returns is already complete;
   * an ExecutorService's submit instead keeps such an exception inside the returned Future.
   */
  fun submit(task: Runnable): Future<*> = CompletableFuture.completedFuture(task.run())
}

abstract class ServerConnector<D> {
  abstract fun connect(callback: ConnectionCallback<D>)
}

interface ConnectionCallback<D> {
  fun connected(instance: ServerRuntimeInstance<D>)
  fun errorOccurred(errorMessage: String)
}

/** What a plug-in hands its host once connected: the deployments it finds. */
abstract class ServerRuntimeInstance<D> {
  abstract fun computeDeployments(callback: ComputeDeploymentsCallback)
  open fun disconnect() {}

  interface ComputeDeploymentsCallback {
    fun addDeployment(name: String, runtime: DeploymentRuntime?, status: DeploymentStatus?)
    fun succeeded()
    fun errorOccurred(errorMessage: String)
  }
}

class Deployment(val name: String, val runtime: DeploymentRuntime?, val status: DeploymentStatus?, val connection: ServerConnection<*>)

/** A connection to one server: connects through its type's connector, lists its deployments. */
class ServerConnection<D>(val server: RemoteServer<*>) {
  @Volatile var statusText: String = ""
    private set
  @Volatile var runtimeInstance: ServerRuntimeInstance<D>? = null
    private set
  val deployments: MutableList<Deployment> = CopyOnWriteArrayList()

  fun connect(onFinished: Runnable) {
    if (runtimeInstance != null) return onFinished.run()
    @Suppress("UNCHECKED_CAST")
    val connector = (server.type as com.intellij.remoteServer.ServerType<com.intellij.remoteServer.configuration.ServerConfiguration>)
      .createConnector(server.configuration) as ServerConnector<D>
    connector.connect(object : ConnectionCallback<D> {
      override fun connected(instance: ServerRuntimeInstance<D>) {
        runtimeInstance = instance
        onFinished.run()
      }

      override fun errorOccurred(errorMessage: String) {
        statusText = errorMessage
        onFinished.run()
      }
    })
  }

  /** Asks the server for its deployments again, then runs [onFinished]. */
  fun computeDeployments(onFinished: Runnable) {
    val instance = runtimeInstance ?: return onFinished.run()
    val found = mutableListOf<Deployment>()
    instance.computeDeployments(object : ServerRuntimeInstance.ComputeDeploymentsCallback {
      override fun addDeployment(name: String, runtime: DeploymentRuntime?, status: DeploymentStatus?) {
        found += Deployment(name, runtime, status, this@ServerConnection)
        (runtime as? com.intellij.remoteServer.util.CloudApplicationRuntime)?.deploymentModel =
          com.intellij.remoteServer.util.CloudApplicationRuntime.DeploymentModel(this@ServerConnection, status)
      }

      override fun succeeded() {
        deployments.clear()
        deployments += found
        onFinished.run()
      }

      override fun errorOccurred(errorMessage: String) {
        statusText = errorMessage
        onFinished.run()
      }
    })
  }

  fun disconnect() {
    runtimeInstance?.disconnect()
    runtimeInstance = null
  }
}

/** One connection per server. */
class ServerConnectionManager private constructor() {
  private val connections = ConcurrentHashMap<RemoteServer<*>, ServerConnection<*>>()

  fun getOrCreateConnection(server: RemoteServer<*>): ServerConnection<*> = connections.computeIfAbsent(server) { ServerConnection<Any>(it) }

  companion object {
    private val instance = ServerConnectionManager()
    @JvmStatic
    fun getInstance(): ServerConnectionManager = instance
  }
}
