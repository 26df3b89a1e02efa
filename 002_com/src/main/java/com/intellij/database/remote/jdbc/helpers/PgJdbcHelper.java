/*
 * Recognises POSTGRES by product name or driver class and is the base of GPlumJdbcHelper and
 * RsJdbcHelper. A product match yields a new helper with the parsed version and the connection.
 * The no-argument instance only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects POSTGRES by the product name "PostgreSQL" or a driver class naming "postgresql". */
public class PgJdbcHelper extends JdbcHelperImpl {
  public PgJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("POSTGRES", version, delegate);
  }

  /**
   * Lets GPlumJdbcHelper and RsJdbcHelper keep this behaviour under their own DBMS names.
   */
  protected PgJdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection delegate) {
    super(dbmsName, version, delegate);
  }

  public PgJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "PostgreSQL", productVersion, v -> new PgJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name; the URL is ignored.
    return classNameContains(driver, "postgresql");
  }
}
