package com.intellij.python.endpoints

import com.intellij.util.io.DataExternalizer
import org.jetbrains.annotations.ApiStatus
import java.io.DataInput
import java.io.DataOutput

/** Names an indexed object (a variable, a file or a view) within its file, or by its qualified name once resolved. */
@ApiStatus.Internal
data class ObjectUID(val variableName: String) {
  companion object {
    val EXTERNALIZER: DataExternalizer<ObjectUID> = object : DataExternalizer<ObjectUID> {
      override fun save(out: DataOutput, value: ObjectUID) = out.writeUTF(value.variableName)
      override fun read(input: DataInput): ObjectUID = ObjectUID(input.readUTF())
    }
  }
}
