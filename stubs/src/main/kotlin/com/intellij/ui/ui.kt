// Stand-in for the host (UI helpers of the IDE platform): called members only.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListCellRenderer

object ClientProperty {
  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

object ColorUtil {
  @JvmStatic
  fun toHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)
}

object ComponentUtil {
  @JvmStatic
  fun <T> getParentOfType(type: Class<out T>, component: Component?): T? {
    var c = component
    while (c != null) {
      if (type.isInstance(c)) return type.cast(c)
      c = c.parent
    }
    return null
  }
}

object ExperimentalUI {
  /** `-Dhost.newUI=false` turns the new UI off. */
  @JvmStatic
  fun isNewUI(): Boolean = System.getProperty("host.newUI") != "false"

  interface NewUIComboBoxRenderer
}

/** A coloured bar with a text and a close button above an editor or tool window. */
open class EditorNotificationPanel(background: Color?) : JPanel() {
  var text: String = ""
  private var closeAction: Runnable? = null

  init { this.background = background }

  fun setCloseAction(action: Runnable) { closeAction = action }
  fun close() = closeAction?.run()
}

class AppIcon {
  fun requestAttention(project: Project?, critical: Boolean): Boolean = true

  companion object {
    private val instance = AppIcon()
    @JvmStatic
    fun getInstance(): AppIcon = instance
  }
}

class BalloonLayoutData {
  companion object {
    @JvmStatic
    fun fullContent(): BalloonLayoutData = BalloonLayoutData()
  }
}

/** Builds a "got it" balloon whose text may hold links. */
class GotItComponentBuilder(private val text: GotItTextBuilder.() -> String) {
  private var header: String = ""

  class GotItTextBuilder {
    internal val links = LinkedHashMap<String, () -> Unit>()
    fun link(text: String, action: () -> Unit): String { links[text] = action; return "<a>$text</a>" }
  }

  fun withHeader(header: String): GotItComponentBuilder = also { this.header = header }
  fun showButton(show: Boolean): GotItComponentBuilder = this

  fun build(parent: com.intellij.openapi.Disposable, builder: com.intellij.openapi.ui.popup.BalloonBuilder.() -> Unit): com.intellij.openapi.ui.popup.Balloon {
    val textBuilder = GotItTextBuilder()
    val content = textBuilder.text()
    com.intellij.openapi.ui.popup.BalloonBuilder().builder()
    return com.intellij.openapi.ui.popup.Balloon("$header: $content", textBuilder.links)
  }
}

class SimpleColoredText() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  constructor(text: String, attributes: SimpleTextAttributes) : this() { append(text, attributes) }

  val text: String get() = fragments.joinToString("") { it.first }
  val attributes: SimpleTextAttributes get() = fragments.firstOrNull()?.second ?: SimpleTextAttributes.REGULAR_ATTRIBUTES

  fun append(fragment: String, attributes: SimpleTextAttributes) { fragments += fragment to attributes }

  override fun toString(): String = text
}

/** Grey colours by level. */
object Gray {
  @JvmField val _135: java.awt.Color = java.awt.Color(135, 135, 135)
}

/** Hears clicks on a component; [onClick] returns whether the click was handled. */
abstract class ClickListener {
  abstract fun onClick(event: java.awt.event.MouseEvent, clickCount: Int): Boolean

  private val adapter = object : java.awt.event.MouseAdapter() {
    override fun mouseClicked(e: java.awt.event.MouseEvent) { onClick(e, e.clickCount) }
  }

  fun installOn(component: java.awt.Component) = component.addMouseListener(adapter)
  fun uninstall(component: java.awt.Component) = component.removeMouseListener(adapter)
}

object ListenerUtil {
  /** Adds [listener] to [component] and to every component inside it. */
  @JvmStatic
  fun addClickListener(component: java.awt.Component, listener: ClickListener?) {
    listener ?: return
    listener.installOn(component)
    (component as? java.awt.Container)?.components?.forEach { addClickListener(it, listener) }
  }
}

/** An icon that would animate; here it paints nothing. */
open class AnimatedIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16

  /** The progress spinner. */
  class Default : AnimatedIcon()
}

enum class PlatformIcons { Class }

/** Platform icons; no images here. */
class IconManager private constructor() {
  fun getPlatformIcon(icon: PlatformIcons): Icon? = null

  companion object {
    private val instance = IconManager()
    @JvmStatic
    fun getInstance(): IconManager = instance
  }
}

object JBColor {
  /** The colour of borders. */
  @JvmStatic
  fun border(): java.awt.Color = java.awt.Color(0xD1, 0xD1, 0xD1)

  /** A colour computed each time it is read (the theme may change); here computed once. */
  @JvmStatic
  fun lazy(supplier: () -> java.awt.Color): java.awt.Color = supplier()
}

/** A text field for a command line. */
open class RawCommandLineEditor : javax.swing.JPanel() {
  val textField: javax.swing.JTextField = javax.swing.JTextField().also { add(it) }
  var text: String
    get() = textField.text
    set(value) { textField.text = value }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  /** The same look as editor text attributes. */
  fun toTextAttributes(): TextAttributes = TextAttributes(fgColor, style)

  companion object {
    const val STYLE_PLAIN = Font.PLAIN
    const val STYLE_BOLD = Font.BOLD
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.BLUE)
    @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.BLUE)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)

    @JvmStatic
    fun fromTextAttributes(attributes: com.intellij.openapi.editor.markup.TextAttributes?): SimpleTextAttributes =
      SimpleTextAttributes(attributes?.fontType ?: STYLE_PLAIN, attributes?.foregroundColor)
  }
}

/** How text looks in an editor: its colour and font style. */
data class TextAttributes(val foregroundColor: Color?, val fontType: Int)

class TabbedPaneWrapper {
  /** The panel that holds one tab's component. */
  class TabWrapper : javax.swing.JPanel()
}

/** A text field that edits a [document]. */
open class EditorTextField(text: String = "") : javax.swing.JComponent() {
  val document: com.intellij.openapi.editor.Document = com.intellij.openapi.editor.Document(text)
  var text: String
    get() = document.text
    set(value) = document.setText(value)
  fun selectAll() {}
}

/** A combo box model of an enum's values. */
class EnumComboBoxModel<E : Enum<E>>(cls: Class<E>) : javax.swing.DefaultComboBoxModel<E>(cls.enumConstants)

/** A titled section that shows or hides its content. */
open class HideableDecorator(private val panel: javax.swing.JPanel, val title: String, adjustWindow: Boolean) {
  private var content: javax.swing.JComponent? = null
  var isExpanded: Boolean = false
    private set

  fun setContentComponent(component: javax.swing.JComponent?) {
    content?.let { panel.remove(it) }
    content = component
    component?.isVisible = isExpanded
    component?.let { panel.add(it, java.awt.BorderLayout.CENTER) }
  }

  fun setOn(on: Boolean) {
    if (on) on() else {
      isExpanded = false
      content?.isVisible = false
    }
  }

  /** Shows the content. */
  protected open fun on() {
    isExpanded = true
    content?.isVisible = true
  }
}

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: java.awt.Component?): javax.swing.JScrollPane = javax.swing.JScrollPane(view)
}

/** A list cell shown as a label: [customize] sets its text and icon. */
abstract class SimpleListCellRenderer<T> : com.intellij.ui.components.JBLabel(), javax.swing.ListCellRenderer<T> {
  abstract fun customize(list: javax.swing.JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: javax.swing.JList<out T>, value: T, index: Int, selected: Boolean,
                                            hasFocus: Boolean): java.awt.Component {
    text = ""
    icon = null
    customize(list, value, index, selected, hasFocus)
    return this
  }

  companion object {
    @JvmStatic
    fun <T> create(nullValue: String, getText: (T) -> String?): SimpleListCellRenderer<T> =
      object : SimpleListCellRenderer<T>() {
        override fun customize(list: javax.swing.JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean) {
          text = value?.let(getText) ?: nullValue
        }
      }
  }
}
