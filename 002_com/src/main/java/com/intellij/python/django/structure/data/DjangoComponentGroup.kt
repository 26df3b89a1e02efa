/*
 * Pairs one section descriptor with the list of components shown under it.
 */
package com.intellij.python.django.structure.data

data class DjangoComponentGroup<T : DjangoComponent>(
  val descriptor: DjangoComponentDescriptor,
  val components: List<T>,
)
