// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic
  fun <T> createLockFreeCopyOnWriteList(): MutableList<T> = CopyOnWriteArrayList()

  /** The stand-in keeps its values strongly. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentSoftValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
