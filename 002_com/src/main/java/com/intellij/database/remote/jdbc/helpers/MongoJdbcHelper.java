/*
 * Recognises MONGO by product name or driver class. A name match builds a new helper holding the
 * parsed version and the given connection. The no-argument instance only runs detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects MONGO by the product name "MongoDB" or a driver class naming "mongo". */
public class MongoJdbcHelper extends JdbcHelperImpl {
  public MongoJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("MONGO", version, delegate);
  }

  public MongoJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "MongoDB", productVersion, v -> new MongoJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is not consulted.
    return classNameContains(driver, "mongo");
  }
}
