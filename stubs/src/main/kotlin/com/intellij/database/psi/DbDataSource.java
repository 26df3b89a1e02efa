// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.RawDataSource;

import javax.swing.Icon;

public interface DbDataSource extends DbElement, DasDataSource {
  @Override
  RawDataSource getDelegate();

  DatabaseDialectEx getDatabaseDialect();

  default boolean isValid() {
    return true;
  }

  /** The element that stands for [obj] of this data source's model, or null. */
  DbElement findElement(DasObject obj);

  default Icon getIcon() {
    return null;
  }
}
