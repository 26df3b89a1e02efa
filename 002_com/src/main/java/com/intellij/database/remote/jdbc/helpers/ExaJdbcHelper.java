/*
 * Recognises EXASOL from the product name or the driver class. A name match builds a new helper
 * holding the parsed version and the given connection. The no-argument instance only answers
 * detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects EXASOL by the product name "EXASolution" or a driver class naming "exasol". */
public class ExaJdbcHelper extends JdbcHelperImpl {
  public ExaJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("EXASOL", version, delegate);
  }

  public ExaJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "EXASolution", productVersion, v -> new ExaJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is not consulted.
    return classNameContains(driver, "exasol");
  }
}
