/*
 * Builds the notebook "convert" popup menu with one export action per nbconvert format. The main
 * formats come first, then a separator, then the additional formats. The menu is shown only when a
 * project is open and the selected file has the `ipynb` extension.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AlwaysVisibleActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.DumbAware

internal class ConvertJupyterByNbConverterActionGroup :
  DefaultActionGroup(),
  AlwaysVisibleActionGroup,
  DumbAware {

  init {
    templatePresentation.icon = JupyterCoreIcons.JupyterNotebook
    templatePresentation.isPopupGroup = true
    // Together with the line below, this keeps the group enabled and shown even when it has no
    // children.
    templatePresentation.isDisableGroupIfEmpty = false
    templatePresentation.isHideGroupIfEmpty = false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Each call creates new action instances, and the separator is added even if either format list
   * is empty.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = buildList {
    addAll(NbConvertExportFormats.mainFormats.map(::ConvertJupyterByNbConverterAction))
    add(Separator.create())
    addAll(NbConvertExportFormats.additionalFormats.map(::ConvertJupyterByNbConverterAction))
  }.toTypedArray()


  /**
   * The extension check is case-sensitive, and a missing file yields null, which hides the group.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible =
      e.project != null
      && e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == "ipynb"
  }
}
