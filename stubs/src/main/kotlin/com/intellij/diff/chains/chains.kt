// Stand-in for the host (IDE platform, diff): called members only.
package com.intellij.diff.chains

/** What a diff shows: two or more contents. */
open class DiffRequest(val title: String?)

/** Makes a diff request when it is to be shown. */
interface DiffRequestProducer {
  fun process(): DiffRequest
}

/** The diffs one can step through in a diff window. */
interface DiffRequestChain {
  val requests: List<DiffRequestProducer>
}

class SimpleDiffRequestChain private constructor(override val requests: List<DiffRequestProducer>) : DiffRequestChain {
  constructor(request: DiffRequest) : this(listOf(object : DiffRequestProducer { override fun process() = request }))

  companion object {
    @JvmStatic
    fun fromProducers(producers: List<DiffRequestProducer>): SimpleDiffRequestChain = SimpleDiffRequestChain(producers)
  }
}
