/*
 * Groups the data recorded for one ObjectUID and file anchor: an optional Router plus lists of
 * attachments and HTTP handlers. KEY_DESCRIPTOR compares and hashes with the data class's
 * generated equals and hashCode, and it writes a record that read decodes field by field in the
 * same order.
 */
package com.intellij.python.endpoints

import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class RouterChangeset(val uid: ObjectUID, val psiFileAnchor: PsiFileAnchor, val router: Router?, val routerAttachments: List<RouterAttachment>, val httpHandlers: List<HttpHandler>) {
  companion object {
    val KEY_DESCRIPTOR: KeyDescriptor<RouterChangeset> = object : KeyDescriptor<RouterChangeset> {
      override fun isEqual(val1: RouterChangeset?, val2: RouterChangeset?): Boolean = val1 == val2

      override fun getHashCode(value: RouterChangeset?): Int = value?.hashCode() ?: 0

      override fun save(out: DataOutput, obj: RouterChangeset) {
        ObjectUID.EXTERNALIZER.save(out, obj.uid)
        PsiFileAnchor.EXTERNALIZER.save(out, obj.psiFileAnchor)
        // A presence flag comes before the router so read knows whether a Router record follows;
        // when the router is null, nothing else is written for it.
        out.writeBoolean(obj.router != null)
        obj.router?.let { Router.EXTERNALIZER.save(out, it) }
        out.writeInt(obj.routerAttachments.size)
        obj.routerAttachments.forEach { RouterAttachment.EXTERNALIZER.save(out, it) }
        out.writeInt(obj.httpHandlers.size)
        obj.httpHandlers.forEach { HttpHandler.EXTERNALIZER.save(out, it) }
      }

      override fun read(input: DataInput): RouterChangeset {
        val uid = ObjectUID.EXTERNALIZER.read(input)
        val psiFileAnchor = PsiFileAnchor.EXTERNALIZER.read(input)
        val router = if (input.readBoolean()) Router.EXTERNALIZER.read(input) else null
        // Each list was stored as an int count followed by its elements, so List(size) reads
        // exactly that many, and an empty list costs only the count.
        val routerAttachments = List(input.readInt()) { RouterAttachment.EXTERNALIZER.read(input) }
        val httpHandlers = List(input.readInt()) { HttpHandler.EXTERNALIZER.read(input) }
        return RouterChangeset(
          uid = uid, 
          psiFileAnchor = psiFileAnchor,
          router = router,
          routerAttachments = routerAttachments,
          httpHandlers = httpHandlers
        )
      }
    }
  }
}
