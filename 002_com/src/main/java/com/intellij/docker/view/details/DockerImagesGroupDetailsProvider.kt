/*
 * Gives the images group a single, non-closable tab that hosts an image pull panel. The tab builds
 * its content lazily on the first createContent call, inserts it into the tab manager, and keeps
 * it so later calls return the same content. The panel is registered under the tab with Disposer,
 * so disposing the tab disposes the panel.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.ui.utils.withoutBorder
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TabbedPaneWrapper
import com.intellij.ui.content.Content

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.Nls

class DockerImagesGroupDetailsProvider(private val runtime : DockerGroupRuntime.ImagesGroup) : DockerRuntimeDetailsProvider {
  private class ImagePullTab(tabManager : DockerTabManager, runtime : DockerGroupRuntime.ImagesGroup) : DockerDetailsTab<DockerGroupRuntime.ImagesGroup>(tabManager, runtime) {
    override fun createContent() : Content {
      // Creates and caches the content on the first call, so the panel is not rebuilt on later
      // calls.
      return myContent ?: doCreateContent().also { myContent = it }
    }

    private var myContent : Content? = null
    override val content : Content?
      get() = myContent

    private var myPanel : ImagePullPanel? = null

    /**
     * Only drops the references; the panel itself is disposed through the Disposer registration
     * made in doCreateContent.
     */
    override fun dispose() {
      myPanel = null
      myContent = null
    }

    private fun doCreateContent() : Content {
      val panel = ImagePullPanel(project, runtime)
      // Ties the panel's lifetime to this tab, so it is disposed along with the tab.
      Disposer.register(this, panel)
      myPanel = panel

      val content = contentManager.getFactory().createContent(panel.mainPanel, consoleTab(), true)
      // Focus goes to whichever component the panel reports at the moment focus is requested.
      content.setCloseable(false)
      content.setPreferredFocusedComponent { panel.preferredFocusableComponent() }

      // Registers the content with the tab manager before returning, so callers get content that
      // is already placed.
      tabManager.insertTabContent(this, content)

      (content.getComponent().parent as? TabbedPaneWrapper.TabWrapper)?.withoutBorder()

      return content
    }
  }

  override val tabsHelpId : String = "docker.images.console"

  override fun provideTabsForTabManager(tabManager : DockerTabManager) : List<DockerDetailsTab<*>> {
    return listOf(ImagePullTab(tabManager, runtime))
  }

  companion object {
    /**
     * Localized title shared by the tab content and any other caller of this static.
     */
    @Nls
    @JvmStatic
    fun consoleTab() : String = DockerBundle.message("DockerImageGroupDetails.ImagePullTab.title")
  }
}
