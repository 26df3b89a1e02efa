// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.text

/** Builds HTML text. */
class HtmlBuilder {
  private val sb = StringBuilder()
  fun append(text: String): HtmlBuilder = also { sb.append(text.replace("&", "&amp;").replace("<", "&lt;")) }
  fun br(): HtmlBuilder = also { sb.append("<br/>") }
  fun appendLink(href: String, text: String): HtmlBuilder = also { sb.append("<a href=\"").append(href).append("\">").append(text).append("</a>") }
  override fun toString(): String = sb.toString()
}
