// Stand-in for the host (IDE platform): called members only. Java, as the host's is, so that
// Kotlin callers may read its getters as properties (frontVirtualFile).
package com.intellij.notebook.editor;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/** A view provider of a "back" file (the stored form) whose content is edited through a "front" file. */
public interface BackFileViewProvider {
  Key<VirtualFile> FRONT_FILE_KEY = Key.create("FRONT_FILE_KEY");
  Key<Float> FRONT_FILE_SIZE_RATIO_KEY = Key.create("FRONT_FILE_SIZE_RATIO_KEY");

  VirtualFile getFrontVirtualFile();

  PsiFile getFrontPsiFile();
}
