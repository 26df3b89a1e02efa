/*
 * Recognises a Snowflake connection from the product name its metadata reports or from the
 * driver's class name, and builds a helper bound to that connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects SNOWFLAKE by the product name "Snowflake" or a driver class naming "snowflake". */
public class SFlakeJdbcHelper extends JdbcHelperImpl {
  public SFlakeJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("SNOWFLAKE", version, delegate);
  }

  public SFlakeJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    // The factory receives the detected version and binds the new helper to the delegate passed
    // here, not to this instance's one.
    return detectByName(product, "Snowflake", productVersion, v -> new SFlakeJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return classNameContains(driver, "snowflake");
  }
}
