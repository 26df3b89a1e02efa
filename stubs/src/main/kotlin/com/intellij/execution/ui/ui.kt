// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.ui

/** What a run or debug tab shows. */
interface ExecutionConsole

/** A console that shows a process's output. */
interface ConsoleView : ExecutionConsole
