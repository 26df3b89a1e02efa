/*
 * Recognises GBASE by product name or driver class. A name match returns a new helper with the
 * parsed version and the connection. The no-argument instance carries neither and only runs
 * detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects GBASE by the product name "GBase" or a driver class naming "gbase". */
public class GBaseJdbcHelper extends JdbcHelperImpl {
  public GBaseJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("GBASE", version, delegate);
  }

  public GBaseJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "GBase", productVersion, v -> new GBaseJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is ignored.
    return classNameContains(driver, "gbase");
  }
}
