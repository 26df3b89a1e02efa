/*
 * Reports a failed nbconvert export to the user in a dialog. showResolveDialog is the only public
 * entry point and wraps showDialog in a guard. showDialog lays out a label naming the format title
 * and file, then a group holding the process's error log. The title for the format comes from
 * NbConvertExportFormats.getTitle.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.ui.JupyterNotificationUtils

object NbConvertErrorDialog {
    /**
     * Catches Throwable, errors included, so a failure while building or showing the dialog
     * appears as an exception dialog instead of reaching the caller.
     */
    fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
        try {
            showDialog(project, format, file, output)
        }
        catch (t: Throwable) {
            JupyterNotificationUtils.showExceptionDialog(project, t)
        }
    }

    private fun showDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
        // Built from the process's stderr text; this panel is the log the collapsible group shows.
        val stdout = JupyterNotificationUtils.createStackPanel(output.stderr)
        val panel = panel {
            row {
                label(JupyterPyBundle.message("convert.jupyter.action.error",
                    NbConvertExportFormats.getTitle(format),
                    file.name))
            }
            // The group title also carries the process exit code, so the header says how the
            // conversion ended.
            collapsibleGroup(JupyterPyBundle.message("convert.jupyter.action.error.log",
                NbConvertExportFormats.getTitle(format),
                file.name,
                output.exitCode),
                false) {
                row {
                    // FILL alignment with no top or bottom gap and an independent row layout lets
                    // the log use the whole group width.
                    cell(stdout).align(Align.FILL)
                }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE).layout(RowLayout.INDEPENDENT)
            }
        }
        // Offers only an OK button, so the dialog only reports the failure and does not change
        // anything.
        DialogBuilder(project).run {
            addOkAction()
            setCenterPanel(panel)
            setTitle(JupyterBundle.message("notification.title.jupyter"))
            show()
        }
    }
}
