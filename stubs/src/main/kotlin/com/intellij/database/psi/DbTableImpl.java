// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;
import kotlin.jvm.functions.Function3;
import standin.host.HostLog;

/** A table or view; navigating opens its data, filtered by the condition that the caller writes. */
public class DbTableImpl extends DbElementImpl implements DbTable {
  public DbTableImpl(DbDataSourceImpl dataSource, DasObject delegate) {
    super(dataSource, delegate);
  }

  /**
   * Opens the table's data in an editor (here: the host log shows the table and its filter);
   * [where] writes the filter condition, given the builder, this table and its data source.
   */
  public void navigate(boolean requestFocus, Object columns, boolean filter,
                       Function3<? super StringBuilder, ? super DbTableImpl, ? super DbDataSource, ?> where) {
    StringBuilder condition = new StringBuilder();
    if (filter && where != null) where.invoke(condition, this, getDataSource());
    HostLog.INSTANCE.event("table data opened: " + getName() + (condition.length() == 0 ? "" : " where " + condition));
  }
}
