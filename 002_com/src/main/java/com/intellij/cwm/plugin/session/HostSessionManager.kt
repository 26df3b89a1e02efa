package com.intellij.cwm.plugin.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/**
 * The host's session of a project: guests connect to the address it listens on. The join link part
 * ([requestJoinLink]) stands for the lobby, the maker's server, which this program does not have.
 */
@Service(Service.Level.PROJECT)
class HostSessionManager(private val project: Project) : Disposable {
  @Volatile
  private var channel: ServerSocketChannel? = null

  val listeningAddress: InetSocketAddress? get() = channel?.localAddress as InetSocketAddress?

  @Synchronized
  fun startListening(host: String, port: Int) {
    check(channel == null) { "Already listening on $listeningAddress" }
    val opened = ServerSocketChannel.open()
    try {
      opened.bind(InetSocketAddress(host, port))
    } catch (e: Throwable) {
      opened.close()
      throw e
    }
    channel = opened
    CwmSessionService.getInstance(project).sessionStarted(UUID.randomUUID().toString(), listeningAddress!!)
    logger<HostSessionManager>().info("Listening for guests on $listeningAddress")
  }

  /** A join link comes from the lobby server, which is not part of this program: the request fails. */
  fun requestJoinLink(): CompletionStage<*> =
    CompletableFuture.failedFuture<String>(IllegalStateException("No lobby server to create a join link for ${project.name}"))

  override fun dispose() {
    channel?.close()
    channel = null
  }

  companion object {
    fun getInstance(project: Project): HostSessionManager = project.service()
  }
}
