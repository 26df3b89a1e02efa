/*
 * Loads the endpoints support's icons once, from SVG resources found through this class's class
 * loader, and exposes them as static Java fields.
 */
package com.intellij.python.endpoints

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object PythonEndpointsIcons {
  @JvmField
  val WebApplication: Icon = IconLoader.getIcon("/icons/webApplication.svg", PythonEndpointsIcons::class.java)

  /**
   * Icons of the web-structure gutter markers and of back navigation; BackNavigation is the icon
   * of the routes popup.
   */
  object WebStructure {
    @JvmField
    val GutterActions: Icon = IconLoader.getIcon("/icons/webStructure/gutterActions.svg", PythonEndpointsIcons::class.java)

    @JvmField
    val BackNavigation: Icon = IconLoader.getIcon("/icons/webStructure/backNavigation.svg", PythonEndpointsIcons::class.java)

    @JvmField
    val BackNavigationInlay: Icon = IconLoader.getIcon("/icons/webStructure/backNavigationInlay.svg", PythonEndpointsIcons::class.java)
  }
}
