// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.stubs

/** The kind of a stub-backed element; no stubs are built here. */
open class IStubElementType<S, P>(val debugName: String)
