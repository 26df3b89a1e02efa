/*
 * Starts a Tailwind language server for a project content root when a file in a CSS, HTML or
 * JavaScript language family is opened there. fileOpened proceeds only for a local or WSL Node.js
 * interpreter, filters the file with isSupportedLanguage, then looks for valid package.json files
 * in the same content root that mark a Tailwind project, and asks the starter for a server
 * described by the project and that root.
 */
package com.intellij.tailwind.lsp;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lsp.api.LspServerSupportProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiManager;
import com.intellij.tailwind.util.TailwindUtil;

import org.jetbrains.annotations.NotNull;

public class TailwindLspServerSupportProvider implements LspServerSupportProvider {
  public void fileOpened(@NotNull Project project, @NotNull VirtualFile file, @NotNull LspServerStarter serverStarter) {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    //noinspection InstanceofIncompatibleInterface
    if (interpreter instanceof NodeJsLocalInterpreter || interpreter instanceof WslNodeInterpreter) {
      // The language check runs only after the interpreter check passes, so other interpreter
      // types never reach it.
      if (!isSupportedLanguage(project, file)) return;
      ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
      VirtualFile contentRoot = fileIndex.getContentRootForFile(file);
      // Files outside every content root get no server.
      if (contentRoot == null) return;
      for (VirtualFile packageJsonFile : PackageJsonFileManager.getInstance(project).getValidPackageJsonFiles()) {
        // The loop does not stop after a match, so each matching package.json in the root leads to
        // its own ensureServerStarted call.
        if (contentRoot.equals(fileIndex.getContentRootForFile(packageJsonFile)) &&
            TailwindUtil.isTailwindProject(project, packageJsonFile)) {
          serverStarter.ensureServerStarted(new TailwindLspServerDescriptor(project, contentRoot));
        }
      }
    }
  }

  static boolean isSupportedLanguage(@NotNull Project project, @NotNull VirtualFile file) {
    FileViewProvider viewProvider = PsiManager.getInstance(project).findViewProvider(file);
    if (viewProvider != null) {
      for (Language language : viewProvider.getLanguages()) {
        // For a file with several languages, one matching language is enough, and isKindOf also
        // accepts languages derived from these three.
        if (language.isKindOf(CSSLanguage.INSTANCE)
            || language.isKindOf(HTMLLanguage.INSTANCE)
            || language.isKindOf(JavascriptLanguage.INSTANCE)) return true;
      }
    }
    // Reached when no view provider exists or no language matched.
    return false;
  }
}
