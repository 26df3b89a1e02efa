/*
 * Recognises GREENPLUM and inherits PgJdbcHelper behaviour through its protected name constructor.
 * A product-name match yields a new helper with the parsed version and the given connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects GREENPLUM by the product name "Greenplum" or a driver class naming "greenplum". */
public class GPlumJdbcHelper extends PgJdbcHelper {
  public GPlumJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("GREENPLUM", version, delegate);
  }

  public GPlumJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Greenplum", productVersion, v -> new GPlumJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // The driver class name is lowercased and must contain greenplum; the URL is not used.
    return classNameContains(driver, "greenplum");
  }
}
