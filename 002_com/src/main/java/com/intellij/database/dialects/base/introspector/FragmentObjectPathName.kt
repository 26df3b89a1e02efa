/*
 * Wraps the ObjectPath name getter in a singleton one-argument property reference that returns the
 * name of the path it is given.
 */
package com.intellij.database.dialects.base.introspector

import com.intellij.database.util.ObjectPath
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to ObjectPath.name
internal object FragmentObjectPathName : PropertyReference1Impl(ObjectPath::class.java, "name", "getName()Ljava/lang/String;", 0) {

  /**
   * A null argument or any non-ObjectPath value throws ClassCastException.
   */
  override fun get(prop: Any?): Any? = (prop as ObjectPath).name

}
