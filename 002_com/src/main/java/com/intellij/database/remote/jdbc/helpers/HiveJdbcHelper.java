/*
 * Recognises HIVE from the product name or the driver class. A name match builds a new helper with
 * the parsed version and the given connection. The no-argument instance only runs detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects HIVE by the product name "Apache Hive" or a driver class naming "hive". */
public class HiveJdbcHelper extends JdbcHelperImpl {
  public HiveJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("HIVE", version, delegate);
  }

  public HiveJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Apache Hive", productVersion, v -> new HiveJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is not consulted.
    return classNameContains(driver, "hive");
  }
}
