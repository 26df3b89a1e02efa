/*
 * Edits and inspects the TEMPLATES setting of a Django settings.py through the PSI tree.
 * setLanguage and setFolder first find the last matching value under TEMPLATES with a query in a
 * read action. They then pass it to replaceLiteral, which swaps it for newly parsed text in one
 * undoable write command. isInTemplatesDirsList runs synchronously and reports whether an element
 * sits in a DIRS value of a TEMPLATES list or tuple.
 */
package com.intellij.python.django.templateFSLoader

import com.intellij.jinja.Jinja2Language
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.template.lang.core.templateLanguages.PythonTemplateLanguage
import com.jetbrains.django.model.modelApi.templates.DjangoTemplateEngineKey
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.django.util.DjangoPsiUtil
import com.jetbrains.python.psi.PsiQuery
import com.jetbrains.python.psi.PyDictLiteralExpression
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyKeyValueExpression
import com.jetbrains.python.psi.PyListLiteralExpression
import com.jetbrains.python.psi.PySequenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.StringLiteralExpression
import com.jetbrains.python.psi.impl.PyEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

internal class DjangoTemplateFSLoader8(settingsPy: PyFile) : PyDjangoTemplateFSLoader(settingsPy) {
  override suspend fun setLanguage(language: PythonTemplateLanguage) {
    withContext(Dispatchers.Default) {
      // lastElement takes the last match, so when several engine dicts define BACKEND, only the
      // last one is rewritten.
      val backend =
        getValueForKeyInTemplateSettings(DjangoTemplateEngineKey.BACKEND, PyStringLiteralExpression::class.java).lastElement
      // Only Jinja2 causes an edit; other languages, or a BACKEND with no string literal, leave
      // the file unchanged.
      if (language != Jinja2Language.INSTANCE || backend == null) {
        return@withContext
      }
      replaceLiteral("'django.template.backends.jinja2.Jinja2'", backend, DjangoBundle.message("django.templates.command.set.language"))
    }
  }

  override suspend fun setFolder(folder: String) {
    withContext(Dispatchers.Default) {
      val dirs =
        getValueForKeyInTemplateSettings(DjangoTemplateEngineKey.DIRS, PySequenceExpression::class.java).lastElement
      if (dirs == null) {
        return@withContext
      }

      // The folder text is inserted verbatim and replaces the whole list, so any existing entries
      // are dropped; e.g. folder "'tpl'" gives "['tpl']", and the caller must supply the quotes.
      replaceLiteral(String.format("[%s]", folder), dirs, DjangoBundle.message("django.templates.command.set.folder"))
    }
  }

  private suspend fun replaceLiteral(newValue: String, pyElement: PyElement, @Nls commandName: String) {
    writeAction {
      // Committing first makes the PSI match the current document text before it is replaced.
      PsiDocumentManager.getInstance(pyElement.project).commitAllDocuments()
      // The replacement runs as a named, undoable command limited to the element's file, and is
      // parsed with the inherited generatorAndLevel pair.
      WriteCommandAction.runWriteCommandAction(mySettingsPy.project, commandName, null, {
        pyElement.replace(
          generatorAndLevel.second.createFromText(
            generatorAndLevel.first,
            PsiElement::class.java, newValue
          )
        )
      }, pyElement.containingFile)
    }
  }

  // Looks up the value of the given key in the dicts of the TEMPLATES list in settings.py
  private suspend fun <T : PsiElement> getValueForKeyInTemplateSettings(key: DjangoTemplateEngineKey, expectedResult: Class<T>): PsiQuery<T> {
    return withContext(Dispatchers.Default) {
      // Walking the PSI needs a read action, taken here off the UI thread.
      readAction {
        PsiQuery(mySettingsPy)
          .descendants(PsiQuery.PsiNameFilter(PyTargetExpression::class.java, "TEMPLATES"))
          .siblings(PyListLiteralExpression::class.java)
          .descendants(PyDictLiteralExpression::class.java)
          .descendants(PyKeyValueExpression::class.java)
          .filter { keyValue: PyKeyValueExpression -> key.name == PyEvaluator.evaluate(keyValue.key, String::class.java) }
          .descendants(expectedResult)
      }
    }
  }

  override fun isInTemplatesDirsList(element: PsiElement): Boolean {
    val keyValue = PsiTreeUtil.getParentOfType(element, PyKeyValueExpression::class.java) ?: return false
    val key = PyUtil.`as`(keyValue.key, StringLiteralExpression::class.java)
    // Only values count, so the key literal itself is rejected.
    if (key == null || key == element) {
      return false
    }
    // DIRS alone is not enough: the enclosing list or tuple must also be assigned to TEMPLATES.
    if ("DIRS" == key.stringValue) {
      return DjangoPsiUtil.isElementOfListOrTupleAssignedTo(element, "TEMPLATES")
    }
    return false
  }
}
