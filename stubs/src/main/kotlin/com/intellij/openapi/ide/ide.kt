// Stand-in for the host (IDE platform): called members only. The clipboard is kept in memory.
package com.intellij.openapi.ide

import standin.host.HostLog
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  @Volatile
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
    (content.getTransferData(DataFlavor.stringFlavor) as? String)?.let { HostLog.event("copied: ${it.replace("\n", "\\n")}") }
  }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic
    fun getInstance(): CopyPasteManager = instance

    @JvmStatic
    fun copyTextToClipboard(text: String) = instance.setContents(java.awt.datatransfer.StringSelection(text))
  }
}
