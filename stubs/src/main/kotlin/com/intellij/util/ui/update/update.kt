// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui.update

/** A task of a merging queue; tasks with equal identities merge. */
abstract class Update(val identity: Any) : Runnable
