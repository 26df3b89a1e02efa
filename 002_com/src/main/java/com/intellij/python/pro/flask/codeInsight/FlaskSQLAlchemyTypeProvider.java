/*
 * Gives concrete types to two Flask-SQLAlchemy targets: the Model attribute declared in class
 * flask_sqlalchemy.SQLAlchemy, and any variable assigned from a call that resolves to that class.
 * getReferenceType accepts only target expressions. It tries the Model check first and the
 * constructor check second. When neither matches it returns null, so other providers can type the
 * reference.
 */
package com.intellij.python.pro.flask.codeInsight;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.QualifiedName;
import com.intellij.python.pro.sqlalchemy.SQLAlchemyTypeProvider;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyPsiFacade;
import com.jetbrains.python.psi.PyQualifiedNameOwner;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.PyUtil;
import com.jetbrains.python.psi.resolve.PyResolveUtil;
import com.jetbrains.python.psi.types.PyClassType;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.PyTypeProviderBase;
import com.jetbrains.python.psi.types.PyTypeUtil;
import com.jetbrains.python.psi.types.TypeEvalContext;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides types for the Model attribute of class SQLAlchemy and for the instance of class
 * SQLAlchemy created within the constructor call.
 */
public final class FlaskSQLAlchemyTypeProvider extends PyTypeProviderBase {

  /**
   * One qualified name serves three uses: matching the class that holds Model, matching the
   * resolved callee, and building the instance type.
   */
  private static final String FLASK_SQLALCHEMY_SQL_ALCHEMY = "flask_sqlalchemy.SQLAlchemy";

  @Override
  public @Nullable Ref<PyType> getReferenceType(@NotNull PsiElement referenceTarget, @NotNull TypeEvalContext context, final @Nullable PsiElement anchor) {
    final PyTargetExpression target = PyUtil.as(referenceTarget, PyTargetExpression.class);

    // Only assignment targets are handled here, so any other kind of element gets null.
    if (target == null) {
      return null;
    }

    if (isSQLAlchemyModelAttribute(target)) {
      return PyTypeUtil.notNullToRef(SQLAlchemyTypeProvider.getDeclarativeBaseStubType(target));
    }

    // For db = SQLAlchemy(app), the callee name is SQLAlchemy. If that name resolves to
    // flask_sqlalchemy.SQLAlchemy, db gets the instance type rather than the class type, because
    // isDefinition is false.
    if (isSQLAlchemyConstructorResult(target, context)) {
      return PyTypeUtil.notNullToRef(getClassType(target, FLASK_SQLALCHEMY_SQL_ALCHEMY, false));
    }

    return null;
  }

  private static boolean isSQLAlchemyConstructorResult(@NotNull PyTargetExpression target, @NotNull TypeEvalContext context) {
    final QualifiedName calleeName = target.getCalleeName();

    // A target that is not assigned from a call has no callee name and cannot match.
    if (calleeName == null) {
      return false;
    }

    final PsiElement containingFile = target.getContainingFile();

    if (!(containingFile instanceof PyFile)) {
      return false;
    }

    // The callee name is resolved in the target's own file, so that file's imports and aliases
    // count. Non-class results are dropped, and one matching class is enough.
    return StreamEx.of(PyResolveUtil.resolveQualifiedNameInScope(calleeName, (PyFile)containingFile, context))
                   .select(PyClass.class)
                   .map(PyQualifiedNameOwner::getQualifiedName)
                   .anyMatch(FLASK_SQLALCHEMY_SQL_ALCHEMY::equals);
  }

  private static boolean isSQLAlchemyModelAttribute(@NotNull PyTargetExpression target) {
    if (!(
      "Model".equals(target.getName()) &&
      PyUtil.isAttribute(target)
    )) {
      return false;
    }

    final PyClass pyClass = target.getContainingClass();

    // Only the exact qualified name of the containing class counts, so a Model attribute in a
    // subclass or in another class of the same short name does not match.
    return pyClass != null && FLASK_SQLALCHEMY_SQL_ALCHEMY.equals(pyClass.getQualifiedName());
  }

  private static @Nullable PyClassType getClassType(@NotNull PsiElement anchor, @NotNull String qualifiedName, boolean isDefinition) {
    final PyPsiFacade facade = PyPsiFacade.getInstance(anchor.getProject());

    PyClass pyClass = facade.createClassByQName(qualifiedName, anchor);

    // Returns null when the class cannot be found from the anchor, and the caller then passes null
    // on as well.
    return pyClass != null ? facade.createClassType(pyClass, isDefinition): null;
  }
}
