/*
 * Commits a container's current state as a new image. The action first inspects the container as
 * JSON and reads its Platform field off the UI thread. Once that future completes, it opens the
 * commit dialog on the EDT. The dialog is command-line styled and has image name and tag
 * fragments, which the companion's validators check. On OK, it builds a commit command with an
 * optional repository and tag and runs it as a background task.
 */
package com.intellij.docker.action

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.utils.thenApplyAsyncOnEdt
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.runBackgroundableTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.text.nullize
import java.util.concurrent.CompletableFuture

class CommitContainerAction : ContainerActionBase() {
  override fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    // Each invocation inspects its own container, so a failed inspect stops only its own dialog.
    val containerPlatformPromise: CompletableFuture<String> = runtime.inspectJson().thenApplyAsync { info ->
      val map = ObjectMapper().registerKotlinModule().readValue<Map<String, Any>>(info)
      // If Platform is missing or not a string, this cast throws, the future completes
      // exceptionally and the dialog never opens.
      map["Platform"] as String
    }
    containerPlatformPromise.thenApplyAsyncOnEdt { _ ->
      e.project?.let { showCommitDialog(runtime, it) }
    }
  }

  internal data class ImageName(var name: String = "", var tag: String? = null) {
    /**
     * With no tag the name gets ":latest", so ImageName("app") gives "app:latest" and
     * ImageName("app", "1.0") gives "app:1.0".
     */
    fun getFullName(): String = this.name + (if (this.tag != null) ":" + this.tag else ":latest")
  }

  internal companion object {
    @NlsSafe
    private const val COMMAND: String = "docker commit"

    /**
     * Allows one or more segments of letters, digits, '_' or '-', each optionally followed by '/',
     * so "repo/app" matches but dots do not; "repo/" also matches, which is why validateName
     * rejects a trailing slash separately.
     */
    private val nameRegex: Regex = Regex("([a-zA-Z_\\-0-9]+[/]?)+")
    private val tagRegex: Regex = Regex("([a-zA-Z_.\\-0-9])+")

    internal fun showCommitDialog(runtime: DockerApplicationRuntime, project: Project) {
      val client = runtime.agent.dockerClient
      val imageNames = runtime.agent.getImages(null).map { it.presentableName }
      // Docker reports names with a leading slash, so "/web" is shown as "web".
      val containerName = runtime.containerName?.removePrefix("/") ?: "<unknown>"
      // showAndGet yields null when the dialog is cancelled, and the return then skips the commit
      // entirely.
      val commitCommandline = FragmentedDialog.Commandline(
        project,
        DockerBundle.message("CommitContainerAction.title"),
        COMMAND,
        ImageName(), null, null, null, DockerBundle.message("CommitContainerAction.ok.button"),
        "org.jetbrains.docker.engine/reference/commandline/commit/",
        { builder -> builder.imageNameFragments(containerName, imageNames, ::validateName, ::validateTag) }).showAndGet() ?: return

      client.commitCmd(runtime.containerId).apply {
        // A blank name counts as no name, so no repository is set on the command.
        commitCommandline.name.nullize(true)?.let { withRepository(it) }
        commitCommandline.tag?.let { withTag(it) }
        // exec blocks on the daemon, so it runs inside a backgroundable task instead of on the
        // EDT.
        runBackgroundableTask(DockerBundle.message("CommitContainerAction.task.name"), project) { exec() }
      }
    }

    internal fun validateName(value: String?): ValidationInfo? {
      // A null or blank value is accepted, since the name is optional.
      val name = value?.nullize(true) ?: return null
      return if (name.endsWith("/") || !nameRegex.matches(name)) {
        ValidationInfo(DockerBundle.message("CommitContainerAction.validation.validate.name", name))
      }
      else null
    }

    internal fun validateTag(value: String?): ValidationInfo? {
      val name = value?.nullize(true) ?: return null
      return if (!tagRegex.matches(name)) {
        ValidationInfo(DockerBundle.message("CommitContainerAction.validation.validate.tag", name))
      }
      else null
    }
  }
}
