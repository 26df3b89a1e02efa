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
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = CommonDataKeys.VIRTUAL_FILE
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
  @JvmField val NAVIGATABLE: DataKey<com.intellij.pom.Navigatable> = DataKey.create("Navigatable")
  @JvmField val NAVIGATABLE_ARRAY: DataKey<Array<com.intellij.pom.Navigatable>> = DataKey.create("NavigatableArray")
}

class AnActionEvent(@get:JvmName("dataContext") val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun getDataContext(): DataContext = dataContext
  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  companion object {
    // The UI kind and input event are dropped here, while the platform's event keeps its input
    // event for callers to read.
    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String,
                    uiKind: ActionUiKind, event: java.awt.event.InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place)
  }
}

/** Where an action was invoked from. */
enum class ActionUiKind { NONE, TOOLBAR, POPUP }

abstract class AnAction(text: String? = null) {
  constructor(text: String?, description: String?, icon: javax.swing.Icon?) : this(text) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  constructor(icon: javax.swing.Icon?) : this(null, null, icon)

  val templatePresentation: Presentation = Presentation(text)
  /** The shortcuts registered for this action (the stand-in has no focus, so no component is kept). */
  var shortcutSet: ShortcutSet = CustomShortcutSet()
    private set

  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?) {
    this.shortcutSet = shortcutSet
  }
  val templateText: String? get() = templatePresentation.text

  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** Keyboard shortcuts, written as "control ENTER". */
interface ShortcutSet {
  val shortcuts: List<String>
}

class CustomShortcutSet(override val shortcuts: List<String> = emptyList()) : ShortcutSet {
  companion object {
    /**
     * The strings are kept as given, unchecked; the platform's version parses each one into a
     * keyboard shortcut.
     */
    @JvmStatic
    fun fromString(vararg keyboardShortcuts: String): CustomShortcutSet = CustomShortcutSet(keyboardShortcuts.toList())
  }
}

/** A toolbar of [actionGroup]; its actions take their data context from [targetComponent]. */
class ActionToolbar(val actionGroup: DefaultActionGroup) {
  var targetComponent: javax.swing.JComponent? = null
  /** The toolbar's component; it knows its toolbar (the host's toolbar is its own component). */
  val component: javax.swing.JComponent = javax.swing.JPanel().apply {
    border = javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2)
    putClientProperty(ActionToolbar::class.java, this@ActionToolbar)
  }
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

/** A group of actions, as a toolbar or menu shows them; more can be added. */
open class DefaultActionGroup(text: String? = null, actions: List<AnAction> = emptyList()) : ActionGroup(text) {
  constructor(action: AnAction, vararg actions: AnAction) : this(null, listOf(action, *actions))
  /** A group shown as a [popup] (a submenu) or inline. */
  constructor(text: String?, popup: Boolean) : this(text, emptyList())

  private val children = java.util.concurrent.CopyOnWriteArrayList(actions)
  fun add(action: AnAction) { children += action }
  fun addAll(actions: Collection<AnAction>) { children += actions }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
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

  /**
   * The place and orientation are ignored here; the platform's toolbar takes both from these
   * arguments.
   */
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean): ActionToolbar =
    ActionToolbar(group)

  companion object {
    private val instance = ActionManager()
    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}


/** An action that is on or off; running it turns it over. */
abstract class ToggleAction(text: String? = null) : AnAction(text) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)
  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}
