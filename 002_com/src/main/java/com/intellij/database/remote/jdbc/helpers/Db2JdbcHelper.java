/*
 * Recognises DB2 by product name or driver class and is the base for DB2 variants. A product match
 * yields a new helper with the parsed version and the connection. The no-argument instance only
 * answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects DB2 by the product name "DB2" or a driver class naming "db2". */
public class Db2JdbcHelper extends JdbcHelperImpl {
  public Db2JdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("DB2", version, delegate);
  }

  /**
   * Lets a subclass such as Db2LuwJdbcHelper keep this behaviour under its own DBMS name.
   */
  protected Db2JdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection delegate) {
    super(dbmsName, version, delegate);
  }

  public Db2JdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "DB2", productVersion, v -> new Db2JdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is ignored.
    return classNameContains(driver, "db2");
  }
}
