// Stand-in for the host (scientific-mode tool windows): called members only. The stand-in has no
// tool windows; it tells the host log which one would be shown.
package com.intellij.python.scientific

import com.intellij.openapi.project.Project
import standin.host.HostLog

fun showDataViewAsToolwindow(project: Project) = HostLog.event("data view shown as a tool window: ${project.name}")

fun showCommandLineInRunConfiguration(project: Project, show: Boolean) = HostLog.event("run configurations emulate the terminal: $show")

fun showConsoleToolwindow(project: Project) = HostLog.event("Python console tool window shown: ${project.name}")
