/*
 * Adapts the generic JDBC helper to a Redis JDBC driver. The helper is chosen when the reported
 * product name passes the "Redis" check or the driver class name contains "Redis". It turns off
 * escapes and transactions, maps the two SSL modes it offers onto driver properties and creates a
 * Redis facade.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdba.jdbc.dialects.RedisIntermediateFacade;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedisJdbcHelper extends JdbcHelperImpl {
  public RedisJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    super("REDIS", version, delegate);
  }

  public RedisJdbcHelper() {
    this(null, null);
  }

  @Nullable
  @Override
  public String parseVersion(@Nullable String versionString) {
    return extractVersion(versionString);
  }

  @Override
  public boolean supportsEscape() {
    return false;
  }

  @Override
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVer) throws Exception {
    if (!JdbcNativeUtil.detectString(product, "Redis")) return null;
    JdbcNativeUtil.logInfo("getDatabaseProductName: " + product);
    JdbcNativeUtil.logInfo("release_version: " + productVer);
    // The product version is passed on as received, without going through extractVersion.
    return new RedisJdbcHelper(productVer, delegate);
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return classNameContains(driver, "Redis");
  }

  @NotNull
  @Override
  public JdbcSettings.SslMode[] supportedSslModes() {
    // Only these two modes are offered, and enableSsl tells them apart by the certificate check
    // alone.
    return new JdbcSettings.SslMode[]{JdbcSettings.SslMode.REQUIRE, JdbcSettings.SslMode.VERIFY_CA};
  }

  @Override
  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
    properties.setProperty("ssl", "true");
    // The verification flag is written only when the caller has not set it: REQUIRE gives "false"
    // and VERIFY_CA gives "true". The ssl property is always forced to "true".
    setIfEmpty(properties, "verifyServerCertificate", sslMode == JdbcSettings.SslMode.REQUIRE ? "false" : "true");
  }

  @Nullable
  public static String extractVersion(@Nullable String str) {
    return JdbcNativeUtil.findVersion(str, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @Override
  public boolean supportsTransactions() {
    return false;
  }

  @NotNull
  @Override
  public JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider ds) {
    return new RedisIntermediateFacade(ds, this);
  }
}
