/*
 * Recognises MSSQL by product name or driver class and is the base of AzureJdbcHelper. A product
 * match yields a new helper with the parsed version and the connection. The no-argument instance
 * only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects MSSQL by the product name "Microsoft SQL Server" or a driver class naming "sqlserver". */
public class MsJdbcHelper extends JdbcHelperImpl {
  public MsJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("MSSQL", version, delegate);
  }

  /**
   * Lets a subclass such as AzureJdbcHelper keep this behaviour under its own DBMS name.
   */
  protected MsJdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection delegate) {
    super(dbmsName, version, delegate);
  }

  public MsJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Microsoft SQL Server", productVersion, v -> new MsJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Substring test on the lowercased driver class name, shared with AzureJdbcHelper; the URL is
    // ignored.
    return classNameContains(driver, "sqlserver");
  }
}
