/*
 * Singleton property reference that returns the name of the ObjectPath passed to its get, the same
 * way FragmentObjectPathName does.
 */
package com.intellij.database.dialects.base.introspector

import com.intellij.database.util.ObjectPath
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to ObjectPath.name
internal object SchemaObjectPathName : PropertyReference1Impl(ObjectPath::class.java, "name", "getName()Ljava/lang/String;", 0) {

  /**
   * The unchecked cast throws ClassCastException for a null argument or any value that is not an
   * ObjectPath.
   */
  override fun get(prop: Any?): Any? = (prop as ObjectPath).name

}
