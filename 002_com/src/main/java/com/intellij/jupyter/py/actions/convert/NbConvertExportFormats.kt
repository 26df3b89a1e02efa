/*
 * Maps nbconvert "--to" format identifiers to display titles and splits them into a short main
 * list and the remaining additional list.
 */
package com.intellij.jupyter.py.actions.convert

import java.util.Locale

object NbConvertExportFormats {

    private const val MARKDOWN_FORMAT: String = "markdown"
    private const val HTML_FORMAT: String = "html"
    private const val PDF_FORMAT: String = "pdf"

    private val formats: Map<String, String> = mapOf(
        "asciidoc" to "ASCII Doc",
        HTML_FORMAT to "HTML",
        "custom" to "Custom Template",
        "latex" to "LaTeX",
        MARKDOWN_FORMAT to "Markdown",
        PDF_FORMAT to "PDF",
        "qtpdf" to "Qt PDF",
        "qtpng" to "Qt PNG",
        "rst" to "ReStructured Text",
        "script" to "Executable Script",
        "slides" to "Reveal.js Slides",
        "webpdf" to "Web PDF")

    private val defaultFormats: List<String> = formats.keys.toList()

    /**
     * Fixed order: markdown, pdf, html.
     */
    val mainFormats: List<String> = listOf(MARKDOWN_FORMAT, PDF_FORMAT, HTML_FORMAT)

    /**
     * Keeps mapOf insertion order without the main formats, giving asciidoc, custom, latex, qtpdf
     * and so on through webpdf.
     */
    val additionalFormats: List<String> = defaultFormats.minus(mainFormats)

    /**
     * An unknown format falls back to its own text with the first letter capitalized in the
     * default locale, so "docx" gives "Docx"; an empty string comes back unchanged.
     */
    fun getTitle(format: String): String {
        return formats[format] ?: format.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
    }
}
