// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import standin.host.PluginRegistry
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T> getData(key: DataKey<T>): T? = key.getData(this)
}

object LangDataKeys {
  @JvmField val PSI_ELEMENT_ARRAY: DataKey<Array<com.intellij.psi.PsiElement>> = DataKey.create("psi.Element.array")
}

object PlatformCoreDataKeys {
  @JvmField val MODULE: DataKey<com.intellij.openapi.module.Module> = DataKey.create("module")
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
  @JvmField val LANGUAGE: DataKey<Language> = DataKey.create("Language")
}

class AnActionEvent(@get:JvmName("dataContext") val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun getDataContext(): DataContext = dataContext
  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  companion object {
    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String,
                    uiKind: ActionUiKind, event: java.awt.event.InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place)
  }
}

/** Where an action was invoked from. */
enum class ActionUiKind { NONE, TOOLBAR, POPUP }

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)
  val templateText: String? get() = templatePresentation.text

  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, private val actions: List<AnAction> = emptyList()) : ActionGroup(text) {
  constructor(action: AnAction, vararg actions: AnAction) : this(null, listOf(action, *actions))

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

interface AlwaysVisibleActionGroup

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    @JvmStatic
    fun create(): Separator = Separator()
  }
}

/** The actions registered in the plug-ins' plugin.xml, by id, each created once. */
class ActionManager private constructor() {
  private val actions = HashMap<String, AnAction>()

  @Synchronized
  fun getAction(id: String): AnAction? = actions[id] ?: PluginRegistry.actions.firstOrNull { (it.point == "action" || it.point == "group") && it.attributes["id"] == id }
    ?.let { reg -> (PluginRegistry.instantiate(reg, null) as AnAction).also {
      reg.attributes["text"]?.let { text -> it.templatePresentation.text = text }
      actions[id] = it
    } }

  companion object {
    private val instance = ActionManager()
    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}

