/*
 * Recognises AZURE connections and inherits MsJdbcHelper behaviour through its protected name
 * constructor. A product-name match yields a new helper with the parsed version and the given
 * connection. The no-argument instance only answers detect.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects AZURE by the product name "Microsoft SQL Azure" or a driver class naming "sqlserver". */
public class AzureJdbcHelper extends MsJdbcHelper {
  public AzureJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("AZURE", version, delegate);
  }

  public AzureJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "Microsoft SQL Azure", productVersion, v -> new AzureJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Same driver test as MsJdbcHelper, so a driver alone cannot tell AZURE from MSSQL; only the
    // product name separates them.
    return classNameContains(driver, "sqlserver");
  }
}
