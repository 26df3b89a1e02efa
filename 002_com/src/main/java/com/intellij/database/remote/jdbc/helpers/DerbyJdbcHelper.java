/*
 * Recognises DERBY from the product name or the driver class. A name match returns a fresh helper
 * carrying the parsed version and the connection. The no-argument instance, with neither, only
 * serves to run detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects DERBY by the product name "Apache Derby" or a driver class naming "derby". */
public class DerbyJdbcHelper extends JdbcHelperImpl {
  public DerbyJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("DERBY", version, delegate);
  }

  public DerbyJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Apache Derby", productVersion, v -> new DerbyJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL plays no part.
    return classNameContains(driver, "derby");
  }
}
