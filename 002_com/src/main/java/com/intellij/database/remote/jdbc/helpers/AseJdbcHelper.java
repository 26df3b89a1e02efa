/*
 * Recognises an ASE connection from the product name or the driver class. The no-argument instance
 * has no version or connection and only answers the detect calls. A name match returns a new
 * helper that holds the parsed version and the given connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects ASE by the product name "Adaptive Server" or a driver class naming "sybase". */
public class AseJdbcHelper extends JdbcHelperImpl {
  public AseJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("ASE", version, delegate);
  }

  public AseJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Adaptive Server", productVersion, v -> new AseJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is not consulted.
    return classNameContains(driver, "sybase");
  }
}
