package com.intellij.python.django.structure

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.psi.PsiManager
import com.intellij.python.django.structure.data.DjangoComponentDescriptor
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.NavigatableDjangoComponent
import com.intellij.python.django.structure.data.provider.DjangoAdminGroupProvider
import com.intellij.python.django.structure.data.provider.DjangoModelGroupProvider
import com.intellij.python.django.structure.data.provider.DjangoViewGroupProvider
import com.intellij.python.django.structure.experiment.DjangoStructureGroupingAbExp.Variant
import com.intellij.python.django.structure.experiment.DjangoStructureGroupingAbExp
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.content.ContentFactory
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModelUtil
import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * The Django Structure tool window (registered for the Django facet): the admins, models and views
 * of the project's applications, grouped as the grouping experiment's variant says.
 */
class DjangoStructureToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val tree = createTree(project, DjangoStructureGroupingAbExp.variant)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(ScrollPaneFactory.createScrollPane(tree), "", false))
  }
}

/**
 * The sections of the providers shown first (only models for the `..._ONLY_MODELS` variant), under
 * each application, each with its applications, or alone, as [variant] groups them.
 */
internal fun createTree(project: Project, variant: Variant): JTree {
  val apps = projectApplications(project)
  val groups = listOf(DjangoAdminGroupProvider(project), DjangoModelGroupProvider(project), DjangoViewGroupProvider(project))
    .filter { if (variant == Variant.DEFAULT_GROUP_BY_APPS_AND_THEN_BY_COMPONENTS_ONLY_MODELS) it.componentType == DjangoComponentType.MODEL else it.shouldBeDisplayedByDefault }
    .map { it.collectComponentGroup(apps) }
  val root = DefaultMutableTreeNode()
  when (variant) {
    Variant.GROUP_BY_COMPONENTS_WITHOUT_GROUPING_BY_APPS -> groups.forEach { root.add(section(it.descriptor, it.components)) }
    Variant.GROUP_BY_COMPONENTS_AND_THEN_BY_APPS -> groups.forEach { group ->
      val byApp = group.components.groupBy { it.applicationModel }.map { (app, components) -> node(app, components) }
      root.add(node(group.descriptor, byApp.ifEmpty { listOf(group.descriptor.emptyGroupText) }))
    }
    else -> apps.forEach { app -> root.add(node(app, groups.map { section(it.descriptor, it.components.filter { c -> c.applicationModel == app }) })) }
  }
  return JTree(root).apply {
    isRootVisible = false
    cellRenderer = ComponentRenderer
    var row = 0
    while (row < rowCount) expandRow(row++)
  }
}

private fun node(userObject: Any, children: List<Any>): DefaultMutableTreeNode =
  DefaultMutableTreeNode(userObject).apply { children.forEach { add(it as? DefaultMutableTreeNode ?: DefaultMutableTreeNode(it)) } }

/** A section: its components, or the text of an empty section. */
private fun section(descriptor: DjangoComponentDescriptor, components: List<NavigatableDjangoComponent>) =
  node(descriptor, components.ifEmpty { listOf(descriptor.emptyGroupText) })

/** The applications of the project: the folders of its content, excluded ones aside, that hold an apps.py or a models.py. */
private fun projectApplications(project: Project): List<DjangoApplicationModel> {
  val files = mutableListOf<VirtualFile>()
  val entries = ModuleManager.getInstance(project).modules.flatMap { ModuleRootManager.getInstance(it).contentEntries.toList() }
  // A folder excluded by any module is skipped, also where another module's content holds it; a
  // module's content root is its own content, also where another module excludes it.
  val excluded = entries.flatMap { it.excludeFolderFiles }.toSet()
  entries.forEach { entry ->
    val root = entry.file ?: return@forEach
    VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Void>() {
      override fun visitFileEx(file: VirtualFile): Result {
        if (file.name == "apps.py" || file.name == "models.py") files += file
        return if (file.isDirectory && (file.name.startsWith(".") || file != root && file in excluded)) SKIP_CHILDREN else CONTINUE
      }
    })
  }
  return files.mapNotNull { PsiManager.getInstance(project).findFile(it) }
    .mapNotNull { DjangoUnnamedApplicationModelUtil.createFromFileInsideApp(it) }
    .distinct().sortedBy { it.root.virtualFile.path }
    .map { DjangoUnnamedApplicationModelUtil.transformToApplicationModel(it) }
}

/** Shows a component by its descriptor: its name, icon, colour and tooltip; a section by its name. */
private object ComponentRenderer : DefaultTreeCellRenderer() {
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean,
                                            row: Int, hasFocus: Boolean): Component {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
    toolTipText = null
    when (val item = (value as DefaultMutableTreeNode).userObject) {
      is NavigatableDjangoComponent -> {
        text = item.displayName
        icon = item.descriptor.simpleViewIcon
        toolTipText = item.tooltip
        item.displayNameTextAttributes.fgColor?.let { foreground = it }
      }
      is DjangoComponentDescriptor -> {
        text = item.sectionName
        icon = item.simpleViewIcon
      }
      is DjangoApplicationModel -> text = item.root.name
    }
    return this
  }
}
