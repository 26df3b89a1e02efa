// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

interface DataExternalizer<T> {
  fun save(out: DataOutput, value: T)
  fun read(input: DataInput): T
}

interface KeyDescriptor<T> : DataExternalizer<T> {
  fun getHashCode(value: T?): Int
  fun isEqual(val1: T?, val2: T?): Boolean
}
