/*
 * Recognises DB2_LUW and reuses DB2 behaviour through the protected name constructor. A
 * product-name match yields a new helper with the parsed version and the given connection.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Detects DB2_LUW by the product name "DB2/" or a driver class naming "db2". */
public class Db2LuwJdbcHelper extends Db2JdbcHelper {
  public Db2LuwJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("DB2_LUW", version, delegate);
  }

  public Db2LuwJdbcHelper() {
    this(null, null);
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    return detectByName(product, "DB2/", productVersion, v -> new Db2LuwJdbcHelper(v, delegate));
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Same driver test as Db2JdbcHelper, so only the product name can separate the two.
    return classNameContains(driver, "db2");
  }
}
