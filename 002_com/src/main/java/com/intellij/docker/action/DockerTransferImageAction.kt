/*
 * Copies a Docker image from its current server to another server the user picks. The first name
 * in the runtime's comma-separated presentable name is split into image name and tag, and the user
 * chooses a target from the other configured servers. Connections to both servers are reused or
 * created in turn, then a background task streams the saved image into the target's load command,
 * selects it there and notifies the user. Connection failures are logged and shown as error
 * notifications.
 */
package com.intellij.docker.action

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.docker.ui.utils.showSelectDockerServerDialog
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.utils.connectAndSelectImage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.util.text.nullize

class DockerTransferImageAction : ImageActionBase() {
  override fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    val project = e.project ?: return
    // Only the first comma-separated name is used, so "app:1.0, app:latest" gives "app:1.0";
    // presentableName and server must be non-null here.
    val fullImageName = runtime.presentableName!!.split(",").asSequence().map { it.trim() }.first()
    // The tag follows the last ':' after the last '/', so a registry port stays in the name:
    // "host:5000/app:1.0" gives "host:5000/app" and "1.0", and "app" gives no tag.
    val tagStart = fullImageName.lastIndexOf(':').takeIf { it > fullImageName.lastIndexOf('/') } ?: fullImageName.length
    val imageName = fullImageName.substring(0, tagStart)
    // nullize(true) turns an empty or blank tag into null, so an untagged name passes null to
    // withTag.
    val imageTag = fullImageName.substring(tagStart).removePrefix(":").nullize(true)
    val currentServer = runtime.server!!
    // The source server is left out, so the dialog offers only other servers as targets.
    val otherServers = DockerUtils.getDockerServers().filter { it != currentServer }
    val selectedServer =
      showSelectDockerServerDialog(project, otherServers, DockerBundle.message("action.Docker.RemoteServers.TransferImage.text"),
                                   DockerBundle.message("DockerTransferImageAction.command"),
                                   DockerBundle.message("DockerTransferImageAction.ok.text"))
    // A null selection ends the action without opening any connection.
    if (selectedServer != null) {
      DockerUtils.getOrCreateTemporaryConnection(currentServer).thenAccept { currentServerInstance ->
        DockerUtils.getOrCreateTemporaryConnection(selectedServer!!).thenAccept { selectedServerInstance ->
          val title = DockerBundle.message("DockerTransferImageAction.background.task", fullImageName, selectedServer.name)
          ProgressManager.getInstance().run(object : Task.Backgroundable(null, title, true) {
            override fun run(indicator: ProgressIndicator) {
              // The save stream from the source client feeds straight into the target's load
              // command.
              selectedServerInstance.agent.dockerClient.loadImageCmd(
                currentServerInstance.agent.dockerClient.saveImageCmd(runtime.imageId).withName(imageName).withTag(imageTag).exec()
              ).exec()
              // join blocks the background thread until the image is selected on the target, so
              // the notification follows it.
              connectAndSelectImage(selectedServer, fullImageName, project).join()
              val message = DockerBundle.message("DockerTransferImageAction.notification",
                                                 fullImageName, currentServer.name, selectedServer.name)
              dockerNotification(message, project = project)
            }
          })
        }.exceptionally { throwable ->
          Logger.getInstance(DockerTransferImageAction::class.java).warn(throwable)
          // Returning null completes the recovered future with no value after the warning and
          // error notification.
          dockerErrorNotification(throwable, project)
          null
        }
      }.exceptionally { throwable ->
        Logger.getInstance(DockerTransferImageAction::class.java).warn(throwable)
        dockerErrorNotification(throwable, project)
        null
      }
    }
  }
}
