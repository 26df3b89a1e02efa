// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;
import com.intellij.psi.PsiElement;

/** A model object seen from the project: wraps {@link #getDelegate()}. */
public interface DbElement extends DasObject, PsiElement {
  DbDataSource getDataSource();

  Object getDelegate();

  DbElement getParent();
}
