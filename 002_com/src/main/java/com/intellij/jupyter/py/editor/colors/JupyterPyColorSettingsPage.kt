/*
 * Defines the settings page where users edit Jupyter notebook colors: it supplies the highlighter
 * for a sample notebook text, maps the custom tags in that text to attribute keys, and lists the
 * three editable attributes. The highlighter colors the demo text first, then each tagged span
 * takes the color of its mapped key.
 */
package com.intellij.jupyter.py.editor.colors

import com.intellij.jupyter.plugin.icons.JupyterPluginIcons
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.jetbrains.python.highlighting.PyHighlighter
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.JupyterSyntaxHighlighter
import org.jetbrains.plugins.notebooks.jupyter.editor.colors.CELL_MARKER
import org.jetbrains.plugins.notebooks.jupyter.editor.colors.INLINE_VALUES
import org.jetbrains.plugins.notebooks.jupyter.editor.colors.SELECTED_CELL
import javax.swing.Icon

class JupyterPyColorSettingsPage : ColorSettingsPage {
    override fun getHighlighter() = JupyterSyntaxHighlighter()

    /**
     * Every tag used in getDemoText needs an entry here; markdown headings are shown with the
     * Python doc comment key.
     */
    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = mutableMapOf(
            "py_byte_string" to PyHighlighter.PY_BYTE_STRING,
            "py_function_call" to PyHighlighter.PY_FUNCTION_CALL,
            "md_h1" to PyHighlighter.PY_DOC_COMMENT,
            "jupyter_inline" to INLINE_VALUES
    )

    override fun getAttributeDescriptors() = arrayOf(
            AttributesDescriptor(JupyterBundle.message("jupyter.colors.cell.header"), CELL_MARKER),
            AttributesDescriptor(JupyterBundle.message("jupyter.colors.inline.values"), INLINE_VALUES),
            AttributesDescriptor(JupyterBundle.message("jupyter.colors.selected.cell"), SELECTED_CELL)
    )

    /**
     * Empty, so the page offers no color-only settings.
     */
    override fun getColorDescriptors() = emptyArray<ColorDescriptor>()

    override fun getDisplayName() = JupyterBundle.message("jupyter.colors.name")

    override fun getIcon(): Icon = JupyterPluginIcons.StatusBarJupyter

    /**
     * trimIndent removes the shared leading indentation so the sample starts at column zero; the
     * tags only mark spans and are not shown as text.
     */
    override fun getDemoText() = """
        #%% md
        
        <md_h1># Markdown cell</md_h1>
        
        #%% code
        
        <py_function_call>print</py_function_call>(<py_byte_string>'Hello World!'</py_byte_string>)
        a = 1
        b = a + 1  <jupyter_inline>a: 1</jupyter_inline>
        
        
        """.trimIndent()
}
