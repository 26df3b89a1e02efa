package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.Driver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Any other DBMS: accepts every product and driver, so it must stay the last one tried. */
public class GenericJdbcHelper extends JdbcHelperImpl {
  public GenericJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("UNKNOWN", version, delegate);
  }

  public GenericJdbcHelper() {
    this(null, null);
  }

  @Override
  @NotNull
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) {
    return new GenericJdbcHelper(parseVersion(productVersion), delegate);
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return true;
  }
}
