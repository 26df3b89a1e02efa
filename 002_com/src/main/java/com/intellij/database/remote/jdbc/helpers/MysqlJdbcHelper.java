/*
 * Recognises MYSQL by product name or driver class and is the base of MariaJdbcHelper. A product
 * match yields a new helper holding the parsed version and the connection. The no-argument
 * instance only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects MYSQL by the product name "MySQL" or a driver class naming "mysql". */
public class MysqlJdbcHelper extends JdbcHelperImpl {
  public MysqlJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("MYSQL", version, delegate);
  }

  /**
   * Lets a subclass such as MariaJdbcHelper reuse this behaviour under its own DBMS name.
   */
  protected MysqlJdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection delegate) {
    super(dbmsName, version, delegate);
  }

  public MysqlJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "MySQL", productVersion, v -> new MysqlJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL plays no part.
    return classNameContains(driver, "mysql");
  }
}
