package com.intellij.python.endpoints

import com.intellij.util.io.DataExternalizer
import org.jetbrains.annotations.ApiStatus
import java.io.DataInput
import java.io.DataOutput

/** An indexed endpoint handler: the path it adds after its router's and the HTTP methods it serves (none known: empty). */
@ApiStatus.Internal
data class HttpHandler(val tailPath: String, val httpMethods: List<String>, val psiFileAnchor: PsiFileAnchor) {
  companion object {
    val EXTERNALIZER: DataExternalizer<HttpHandler> = object : DataExternalizer<HttpHandler> {
      override fun save(out: DataOutput, value: HttpHandler) {
        out.writeUTF(value.tailPath)
        out.writeInt(value.httpMethods.size)
        value.httpMethods.forEach { out.writeUTF(it) }
        PsiFileAnchor.EXTERNALIZER.save(out, value.psiFileAnchor)
      }

      override fun read(input: DataInput): HttpHandler {
        val tailPath = input.readUTF()
        val httpMethods = List(input.readInt()) { input.readUTF() }
        return HttpHandler(tailPath, httpMethods, PsiFileAnchor.EXTERNALIZER.read(input))
      }
    }
  }
}
