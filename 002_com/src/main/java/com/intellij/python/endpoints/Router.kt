/*
 * Describes a router by its mount path, prefix path, root flag and file anchor, and serializes it
 * as one binary record: both strings, then the flag, then the anchor's own encoding.
 */
package com.intellij.python.endpoints

import com.intellij.util.io.DataExternalizer
import java.io.DataInput
import java.io.DataOutput
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class Router(
  val defaultMountPath: String = "",
  val prefixPath: String = "",
  val root: Boolean = false,
  val psiFileAnchor: PsiFileAnchor,
) {
  companion object {
    val EXTERNALIZER: DataExternalizer<Router> = object : DataExternalizer<Router> {
      override fun save(out: DataOutput, value: Router) {
        out.writeUTF(value.defaultMountPath)
        out.writeUTF(value.prefixPath)
        out.writeBoolean(value.root)
        PsiFileAnchor.EXTERNALIZER.save(out, value.psiFileAnchor)
      }

      // Reads fields in the same order save writes them; changing the order on either side shifts
      // every later field and misreads records already stored.
      override fun read(input: DataInput): Router {
        val defaultMountPath = input.readUTF()
        val prefixPath = input.readUTF()
        val root = input.readBoolean()
        val psiFileAnchor = PsiFileAnchor.EXTERNALIZER.read(input)
        return Router(
          defaultMountPath = defaultMountPath,
          prefixPath = prefixPath,
          root = root,
          psiFileAnchor = psiFileAnchor,
        )
      }
    }
  }
}
