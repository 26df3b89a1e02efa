/*
 * Recognises an SQLite connection from the product name its metadata reports or from the driver's
 * class name, and builds a helper bound to that connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects SQLITE by the product name "SQLite" or a driver class naming "sqlite". */
public class SqliteJdbcHelper extends JdbcHelperImpl {
  public SqliteJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("SQLITE", version, delegate);
  }

  public SqliteJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    // The factory receives the detected version and binds the new helper to the delegate passed
    // here, not to this instance's one.
    return detectByName(product, "SQLite", productVersion, v -> new SqliteJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return classNameContains(driver, "sqlite");
  }
}
