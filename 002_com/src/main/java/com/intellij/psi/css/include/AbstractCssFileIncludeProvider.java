/*
 * Finds CSS-style @import references in an indexed file and records them as include infos, then
 * turns a stored include path back into a file. getIncludeInfos first does a cheap text check,
 * then walks the whole PSI tree. Each import URI that can be a local file is passed to the
 * subclass's addImports along with the host file. resolveIncludedFile builds an import from the
 * stored path in the subclass's language and resolves it against the including file.
 */
package com.intellij.psi.css.include;

import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.xml.util.HtmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCssFileIncludeProvider extends FileIncludeProvider {
  private static final Logger LOG = Logger.getInstance(AbstractCssFileIncludeProvider.class);

  @Override
  public final FileIncludeInfo @NotNull [] getIncludeInfos(@NotNull FileContent inputData) {
    // A plain substring match is only a quick filter; text such as "@import" inside a comment
    // still passes, and the PSI visit below decides what is really an import.
    if (!hasImports(inputData.getContentAsText())) return FileIncludeInfo.EMPTY;

    final List<FileIncludeInfo> result = new ArrayList<>();
    final VirtualFile hostFile = inputData.getFile();
    // getExtension gives null for a name without an extension, so notNullize turns it into an
    // empty string and addImports always gets a non-null value.
    final String hostFileExt = StringUtil.notNullize(hostFile.getExtension());

    inputData.getPsiFile().accept(new CssElementVisitor() {
      @Override
      public void visitCssImport(CssImport cssImport) {
        for (final String uri : cssImport.getUriStrings()) {
          if (canBeResolvedToLocalFile(uri)) {
            final String uriExt = FileUtilRt.getExtension(uri);
            addImports(result, hostFile, hostFileExt, uri, uriExt);
          }
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Recursing from every element reaches imports nested at any depth, not just top-level
        // ones.
        element.acceptChildren(this);
      }
    });
    // When no imports were added, the result is an empty array.
    return result.toArray(FileIncludeInfo.EMPTY);
  }

  // URLs with an HTML prefix and UNC network paths are not local files
  private static boolean canBeResolvedToLocalFile(@NotNull String uri) {
    return !HtmlUtil.hasHtmlPrefix(uri) && !uri.startsWith("\\\\");
  }

  /**
   * Subclasses that override this must return true whenever the text could hold an import, or the
   * file's imports are never indexed.
   */
  protected boolean hasImports(@NotNull CharSequence hostFileText) {
    return CharArrayUtil.indexOf(hostFileText, "@import", 0) >= 0;
  }

  protected abstract void addImports(@NotNull List<FileIncludeInfo> result,
                                     @NotNull VirtualFile hostFile,
                                     @NotNull String hostFileExt,
                                     @NotNull String uri,
                                     @NotNull String uriExt);

  @Override
  public abstract boolean acceptFile(@NotNull VirtualFile file);

  @Override
  public abstract void registerFileTypesUsedForIndexing(@NotNull Consumer<? super FileType> fileTypeSink);

  @NotNull
  protected abstract Language getLanguage();

  @Override
  public @Nullable PsiFileSystemItem resolveIncludedFile(@NotNull final FileIncludeInfo info, @NotNull final PsiFile context) {
    // The import is created inside a new file rather than the context file.
    final CssImport cssImport = CssElementFactory.getInstance(context.getProject()).createImport(info.path, getLanguage());
    final PsiFile psiFile = cssImport.getContainingFile();
    final PsiFileImpl psiFileImpl = ObjectUtils.tryCast(psiFile, PsiFileImpl.class);
    if (psiFileImpl == null) {
      LOG.error("Expected type: " + PsiFileImpl.class.getName() + ", actual type: " + (psiFile == null ? null : psiFile.getClass().getName()));
      return null;
    }
    // Setting the original file lets the resolve below work relative to the real including file.
    psiFileImpl.setOriginalFile(context);
    // Only the first target is kept, and getFirstElement gives null when nothing resolves.
    return (PsiFileSystemItem)ArrayUtil.getFirstElement(cssImport.resolve());
  }

  @Override
  public abstract @NotNull String getId();
}
