/*
 * Recognises ORACLE from the product name or the driver class. A name match returns a new helper
 * with the parsed version and the given connection. The no-argument instance, with neither, only
 * runs detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects ORACLE by the product name "Oracle" or a driver class naming "oracle". */
public class OraJdbcHelper extends JdbcHelperImpl {
  public OraJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("ORACLE", version, delegate);
  }

  public OraJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Oracle", productVersion, v -> new OraJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is not consulted.
    return classNameContains(driver, "oracle");
  }
}
