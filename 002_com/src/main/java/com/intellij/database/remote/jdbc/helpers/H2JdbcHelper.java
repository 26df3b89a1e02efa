/*
 * Recognises H2 by product name or driver class. A name match returns a fresh helper carrying the
 * parsed version and the connection. The no-argument instance, with neither, only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects H2 by the product name "H2" or a driver class naming "org.h2". */
public class H2JdbcHelper extends JdbcHelperImpl {
  public H2JdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("H2", version, delegate);
  }

  public H2JdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "H2", productVersion, v -> new H2JdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // The lowercased class name must contain org.h2; for example, a driver class org.h2.Driver
    // matches. The URL is ignored.
    return classNameContains(driver, "org.h2");
  }
}
