/*
 * Supplies fixed class types for three Flask names. Two are request and session, assigned in a
 * file named globals.py; the third is the function flask.app.Flask.jinja_env. Each match looks the
 * class up by qualified name and returns its instance type. Anything else gets null, which leaves
 * the reference to other providers.
 */
package com.intellij.python.pro.flask.codeInsight;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyPsiFacade;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.PyTypeProviderBase;
import com.jetbrains.python.psi.types.TypeEvalContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlaskTypeProvider extends PyTypeProviderBase {

  @Override
  public @Nullable Ref<PyType> getReferenceType(@NotNull PsiElement referenceTarget, @NotNull TypeEvalContext context, final @Nullable PsiElement anchor) {
    if (referenceTarget instanceof PyTargetExpression target) {
      final PsiFile containingFile = target.getContainingFile();

      // The check uses only the bare file name, so a globals.py in any package qualifies.
      if (
        containingFile != null &&
        containingFile.getName().equals("globals.py")
      ) {
        if ("request".equals(target.getName())) {
          return getClassType(referenceTarget, "flask.wrappers.Request");
        }
        else if ("session".equals(target.getName())) {
          return getClassType(referenceTarget, "werkzeug.contrib.sessions.Session");
        }
      }
    }

    if (referenceTarget instanceof PyFunction function) {
      if ("flask.app.Flask.jinja_env".equals(function.getQualifiedName())) {
        return getClassType(function, "flask.templating.Environment");
      }
    }

    return null;
  }

  /**
   * Returns null, not a Ref holding null, when the class cannot be found from the element's scope.
   */
  private static @Nullable Ref<PyType> getClassType(@NotNull PsiElement referenceTarget, @NotNull String className) {
    final PyPsiFacade pyPsiFacade = PyPsiFacade.getInstance(referenceTarget.getProject());

    PyClass requestClass = pyPsiFacade.createClassByQName(className, referenceTarget);

    if (requestClass != null) {
      return Ref.create(pyPsiFacade.createClassType(requestClass, false));
    }

    return null;
  }
}
