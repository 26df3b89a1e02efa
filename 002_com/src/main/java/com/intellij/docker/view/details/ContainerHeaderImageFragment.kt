/*
 * Renders the image part of a container header: an image icon, the image name and the full image
 * id as the tooltip.
 */
package com.intellij.docker.view.details

import com.intellij.docker.DockerIcons
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.ui.SimpleTextAttributes

internal class ContainerHeaderImageFragment(private val runtime: DockerApplicationRuntime, private val imageName: String, private val nodeSelector: ServersTreeNodeSelector) : Function1<Scaffold.SimpleSegment.TextFragment, Unit> {
  override fun invoke(textFragment: Scaffold.SimpleSegment.TextFragment) {
    textFragment.setIcon(DockerIcons.SingleImage)
    // The image is looked up in the runtimes cache by the container's imageId; when it is cached,
    // the name becomes a link, otherwise it is plain bold text.
    val imageRuntime = runtime.context.runtimesCache.tryGetRuntimeById(runtime.imageId)
    if (imageRuntime != null) {
      textFragment.append(imageName, SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
        // Clicking selects that image's node under the images group of this connection in the
        // servers tree.
        nodeSelector.select(runtime.connection, imageRuntime.applicationName, DockerGroupRuntime.ImagesGroup.displayName())
      }
    }
    else {
      textFragment.append(imageName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    }
    textFragment.setToolTipText(runtime.imageId)
  }
}
