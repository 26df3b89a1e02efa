// Stand-in for the host (IDE platform): the tool windows that a plugin.xml registers for a facet
// (`facet.toolWindow`, with the facet types in `facetIdList`), created as the IDE does when a module
// of the project has such a facet, at open or when the facet is added. What a window shows, the rows
// of its trees, is printed.
package standin.host

import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.facet.FacetManagerListener
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import javax.swing.JLabel
import javax.swing.JTree

object FacetToolWindows {
  fun open(project: Project) {
    val registrations = PluginRegistry.extensionsOf("com.intellij.facet.toolWindow").ifEmpty { return }
    fun create(facet: Facet<*>) = registrations
      .filter { reg -> facet.type.stringId in reg.attributes["facetIdList"].orEmpty().split(',').map { it.trim() } }
      .forEach { create(project, it) }
    ModuleManager.getInstance(project).modules.forEach { module -> FacetManager.getInstance(module).allFacets.forEach(::create) }
    project.messageBus.connect(project).subscribe(FacetManager.FACETS_TOPIC, object : FacetManagerListener {
      override fun facetAdded(facet: Facet<*>) = create(facet)
    })
  }

  private fun create(project: Project, reg: Registration) {
    val id = reg.attributes.getValue("id")
    val manager = ToolWindowManager.getInstance(project)
    if (manager.getToolWindow(id) != null) return
    val toolWindow = manager.registerToolWindow(RegisterToolWindowTask(id))
    val factory = PluginRegistry.instantiate(Class.forName(reg.attributes.getValue("factoryClass"), true, reg.loader), project)
    (factory as ToolWindowFactory).createToolWindowContent(project, toolWindow)
    toolWindow.contentManager.contents.flatMap { trees(it.component) }.flatMap(::rows).forEach { HostLog.event("tool window $id: $it") }
  }

  private fun trees(component: Component): List<JTree> =
    if (component is JTree) listOf(component) else (component as? Container)?.components.orEmpty().flatMap(::trees)

  /** The rows that [tree] shows, each indented by its depth, as its renderer writes them. */
  fun rows(tree: JTree): List<String> = (0 until tree.rowCount).map { row ->
    val path = tree.getPathForRow(row)
    val label = tree.cellRenderer.getTreeCellRendererComponent(tree, path.lastPathComponent, false, tree.isExpanded(row),
                                                               tree.model.isLeaf(path.lastPathComponent), row, false)
    "  ".repeat(path.pathCount - if (tree.isRootVisible) 1 else 2) + ((label as? JLabel)?.text ?: path.lastPathComponent.toString())
  }
}
