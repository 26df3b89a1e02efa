// Stand-in for the host (Django plug-in, URL index): called members only. Kept in 002_com: its keys
// and values are the project's RouteOrOffset.
package com.intellij.python.django

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.endpoints.RouteOrOffset
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileBasedIndexInputFilter
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyStringLiteralExpression
import java.io.DataInput
import java.io.DataOutput

val DJANGO_URL_INDEX_ID: ID<RouteOrOffset, RouteOrOffset> = ID.create("Django.urls")

/** What an index key is: the route of a URL pattern that names a view, or one that includes other patterns. */
enum class DjangoUrlIndexEntryType { ROUTE, INCLUDE }

fun RouteOrOffset.getType(): DjangoUrlIndexEntryType = if (offset < 0) DjangoUrlIndexEntryType.INCLUDE else DjangoUrlIndexEntryType.ROUTE

/**
 * Indexes the URL patterns of Python files: `path('route', view)` (also `re_path`, `url`) gives the
 * key of the route and the view's offset, so that patterns of one route stay apart, and, as value,
 * the offset of the view; a pattern whose view is `include(...)` is kept as an include (a negative
 * offset).
 */
class DjangoUrlIndex : FileBasedIndexExtension<RouteOrOffset, RouteOrOffset>() {
  override fun getName(): ID<RouteOrOffset, RouteOrOffset> = DJANGO_URL_INDEX_ID

  override fun getIndexer(): DataIndexer<RouteOrOffset, RouteOrOffset, FileContent> = DataIndexer { content ->
    PsiTreeUtil.findChildrenOfType(content.psiFile, PyCallExpression::class.java)
      .filter { it.isCalleeText("path", "re_path", "url") }
      .mapNotNull { call ->
        val positional = call.arguments.filter { it !is PyKeywordArgument }
        val route = (positional.getOrNull(0) as? PyStringLiteralExpression)?.stringValue ?: return@mapNotNull null
        val view = positional.getOrNull(1) ?: return@mapNotNull null
        val isInclude = (view as? PyCallExpression)?.isCalleeText("include") == true
        RouteOrOffset(route, if (isInclude) -1 - view.textOffset else view.textOffset) to RouteOrOffset(view.textOffset)
      }
      .toMap()
  }

  override fun getKeyDescriptor(): KeyDescriptor<RouteOrOffset> = EXTERNALIZER
  override fun getValueExternalizer(): DataExternalizer<RouteOrOffset> = EXTERNALIZER
  override fun getInputFilter(): FileBasedIndexInputFilter = FileBasedIndexInputFilter { file: VirtualFile -> file.extension == "py" }
  override fun dependsOnFileContent(): Boolean = true
  override fun getVersion(): Int = 1

  private object EXTERNALIZER : KeyDescriptor<RouteOrOffset> {
    override fun save(out: DataOutput, value: RouteOrOffset) {
      out.writeBoolean(value.route != null)
      value.route?.let { out.writeUTF(it) }
      out.writeInt(value.offset)
    }

    override fun read(input: DataInput): RouteOrOffset = RouteOrOffset(if (input.readBoolean()) input.readUTF() else null, input.readInt())
  }
}
