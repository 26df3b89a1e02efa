// Stand-in for the host (IDE platform): called members only.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action] as a background task titled [title] (the stand-in shows no progress bar). */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }
