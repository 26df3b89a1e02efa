package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.util.io.DataExternalizer
import org.jetbrains.annotations.ApiStatus
import java.io.DataInput
import java.io.DataOutput

/**
 * A place in an indexed file, kept as the text offset of its element; offset 0 stands for the file
 * itself.
 */
@ApiStatus.Internal
data class PsiFileAnchor(val psiTextOffset: Int) {

  /** The element anchored here in [file]: the file for offset 0, else the parent of the leaf at the offset. */
  fun toPointer(file: PsiFile): SmartPsiElementPointer<PsiElement>? {
    val element = if (psiTextOffset == 0) file else file.findElementAt(psiTextOffset)?.parent ?: return null
    return SmartPointerManager.createPointer(element)
  }

  companion object {
    val EXTERNALIZER: DataExternalizer<PsiFileAnchor> = object : DataExternalizer<PsiFileAnchor> {
      override fun save(out: DataOutput, value: PsiFileAnchor) = out.writeInt(value.psiTextOffset)
      override fun read(input: DataInput): PsiFileAnchor = PsiFileAnchor(input.readInt())
    }
  }
}

@ApiStatus.Internal
fun PsiElement.toPsiFileAnchor(): PsiFileAnchor = PsiFileAnchor(textOffset)
