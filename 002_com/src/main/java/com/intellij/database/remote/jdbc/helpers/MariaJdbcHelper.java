/*
 * Recognises MARIADB and inherits MysqlJdbcHelper behaviour through its protected name
 * constructor. A product-name match yields a new helper with the parsed version and the given
 * connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects MARIADB by the product name "MariaDB" or a driver class naming "mariadb". */
public class MariaJdbcHelper extends MysqlJdbcHelper {
  public MariaJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("MARIADB", version, delegate);
  }

  public MariaJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "MariaDB", productVersion, v -> new MariaJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // The driver class name is lowercased and must contain mariadb; the URL is not used.
    return classNameContains(driver, "mariadb");
  }
}
