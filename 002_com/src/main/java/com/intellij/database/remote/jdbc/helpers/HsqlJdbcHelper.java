/*
 * Recognises HSQLDB by product name or driver class. A name match yields a new helper holding the
 * parsed version and the connection. The no-argument instance only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects HSQLDB by the product name "HSQL" or a driver class naming "hsqldb". */
public class HsqlJdbcHelper extends JdbcHelperImpl {
  public HsqlJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("HSQLDB", version, delegate);
  }

  public HsqlJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "HSQL", productVersion, v -> new HsqlJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL plays no part.
    return classNameContains(driver, "hsqldb");
  }
}
