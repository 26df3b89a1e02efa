/*
 * Recognises REDSHIFT and inherits PgJdbcHelper behaviour through its protected name constructor.
 * A product-name match yields a new helper with the parsed version and the given connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects REDSHIFT by the product name "Redshift" or a driver class naming "redshift". */
public class RsJdbcHelper extends PgJdbcHelper {
  public RsJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("REDSHIFT", version, delegate);
  }

  public RsJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Redshift", productVersion, v -> new RsJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // The driver class name is lowercased and must contain redshift; the URL is not used.
    return classNameContains(driver, "redshift");
  }
}
