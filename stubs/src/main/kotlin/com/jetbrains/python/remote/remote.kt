// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.remote

/** Keeps a new project's files in step with a remote interpreter's copy. */
interface PyProjectSynchronizer
