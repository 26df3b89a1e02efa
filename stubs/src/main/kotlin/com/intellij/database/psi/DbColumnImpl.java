// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;

public class DbColumnImpl extends DbElementImpl {
  public DbColumnImpl(DbDataSourceImpl dataSource, DasObject delegate) {
    super(dataSource, delegate);
  }
}
