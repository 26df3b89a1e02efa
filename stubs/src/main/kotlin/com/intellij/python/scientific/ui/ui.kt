// Stand-in for the host (scientific plug-in, plots tool window): called members only. The images
// it gets are shown to the person as the host log's text.
package com.intellij.python.scientific.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import standin.host.HostLog
import java.awt.image.BufferedImage

class PyPlotToolWindow private constructor() {
  val images: MutableList<BufferedImage> = mutableListOf()

  fun addExternalImage(image: BufferedImage) {
    images += image
    HostLog.event("plot shown: ${image.width}x${image.height} image")
  }

  companion object {
    private val KEY = Key.create<PyPlotToolWindow>("PyPlotToolWindow")
    @JvmStatic
    fun getInstance(project: Project): PyPlotToolWindow =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: PyPlotToolWindow().also { project.putUserData(KEY, it) } }
  }
}
