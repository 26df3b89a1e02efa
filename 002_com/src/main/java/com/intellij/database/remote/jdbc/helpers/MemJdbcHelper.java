/*
 * Recognises MEMSQL from the product name or the driver class. A name match returns a fresh helper
 * carrying the parsed version and the connection. The no-argument instance, with neither, only
 * answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects MEMSQL by the product name "SingleStore" or a driver class naming "singlestore". */
public class MemJdbcHelper extends JdbcHelperImpl {
  public MemJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("MEMSQL", version, delegate);
  }

  public MemJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "SingleStore", productVersion, v -> new MemJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is ignored.
    return classNameContains(driver, "singlestore");
  }
}
