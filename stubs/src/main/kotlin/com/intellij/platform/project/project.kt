// Stand-in for the host (IDE platform): called members only.
package com.intellij.platform.project

/** The id of a project, as split-mode RPC passes it. */
data class ProjectId(val value: String)
