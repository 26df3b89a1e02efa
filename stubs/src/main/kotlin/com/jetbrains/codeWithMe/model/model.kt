// Stand-in for the host (code-with-me protocol model): called members only.
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.client.ProtocolModel

/** A request to open the source of test [path] of run [executionId]. */
data class TestNavigation(val executionId: Long, val path: String, val requestFocus: Boolean)

/** The test runs shown on the frontend. */
class TestsRunContentModel {
  val navigate: Signal<TestNavigation> = Signal()
}

private val TESTS_RUN_CONTENT_MODEL = Key.create<TestsRunContentModel>("testsRunContentModel")

val ProtocolModel.testsRunContentModel: TestsRunContentModel
  get() = synchronized(this) {
    getUserData(TESTS_RUN_CONTENT_MODEL) ?: TestsRunContentModel().also { putUserData(TESTS_RUN_CONTENT_MODEL, it) }
  }

/** Finds methods by numeric id: the ids are not resolved here. */
object MethodResolver {
  @JvmStatic
  fun arguments(): Array<Any?> = emptyArray()

  @JvmStatic
  fun findMethod(id: Long, key: Long): java.lang.reflect.Method =
    throw UnsupportedOperationException("method id $id is not resolved by the stand-in")
}
