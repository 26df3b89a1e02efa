// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.containers

/** A map that also finds the keys of a value. */
class BidirectionalMap<K, V> : HashMap<K, V>() {
  fun getKeysByValue(value: V): List<K> = entries.filter { it.value == value }.map { it.key }
}
