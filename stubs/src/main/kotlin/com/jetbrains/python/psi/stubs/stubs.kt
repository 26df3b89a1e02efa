// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.psi.stubs

/** The stub of a class; no stubs are built here. */
interface PyClassStub
