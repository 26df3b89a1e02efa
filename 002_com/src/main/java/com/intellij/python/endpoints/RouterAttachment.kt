/*
 * Pairs a definition anchor and a reference anchor with a URL path prefix, an ObjectUID and a
 * context string, and serializes them as one record. The two anchors come first, definition before
 * reference, then the prefix, the ObjectUID and the context, each written by its own externalizer
 * or by writeUTF.
 */
package com.intellij.python.endpoints

import com.intellij.util.io.DataExternalizer
import java.io.DataInput
import java.io.DataOutput
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class RouterAttachment(
  val definitionAnchor: PsiFileAnchor,
  val referenceAnchor: PsiFileAnchor,
  val urlPathPrefix: String,
  val objectUID: ObjectUID,
  val objectContext: String,
) {
  companion object {
    val EXTERNALIZER: DataExternalizer<RouterAttachment> = object : DataExternalizer<RouterAttachment> {
      override fun save(out: DataOutput, value: RouterAttachment) {
        PsiFileAnchor.EXTERNALIZER.save(out, value.definitionAnchor)
        PsiFileAnchor.EXTERNALIZER.save(out, value.referenceAnchor)
        out.writeUTF(value.urlPathPrefix)
        ObjectUID.EXTERNALIZER.save(out, value.objectUID)
        out.writeUTF(value.objectContext)
      }

      override fun read(input: DataInput): RouterAttachment {
        // Both anchors have the same type, so swapping these two reads would still load without
        // error but would exchange definition and reference.
        val definitionAnchor = PsiFileAnchor.EXTERNALIZER.read(input)
        val referenceAnchor = PsiFileAnchor.EXTERNALIZER.read(input)
        val urlPathPrefix = input.readUTF()
        val objectUID = ObjectUID.EXTERNALIZER.read(input)
        val objectContext = input.readUTF()
        return RouterAttachment(
          definitionAnchor = definitionAnchor,
          referenceAnchor = referenceAnchor,
          urlPathPrefix = urlPathPrefix,
          objectUID = objectUID,
          objectContext = objectContext,
        )
      }
    }
  }
}
