/*
 * Declares what one database-specific JDBC helper reports and provides: LIKE, ILIKE and escape
 * support, whether the database handles transactions, and how time-zone-aware columns are
 * classified. It also parses a version from a product string, builds the intermediate facade
 * around a connection provider, adjusts column type descriptors in place, and lists SSL and
 * integrated-security support.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JdbcHelper {

  enum LikeSupport {
    NONE, SELECTS_ONLY, FULL;

    /**
     * Maps the level to a yes/no for one statement kind: SELECTS_ONLY gives true for a query
     * (inUpdate false) and false inside an update.
     */
    public boolean isSupported(boolean inUpdate) {
      switch (this) {
        case NONE:
          return false;
        case SELECTS_ONLY:
          return !inUpdate;
        case FULL:
          return true;
        default:
          throw new AssertionError("LikeSupport type is not known " + this);
      }
    }
  }

  LikeSupport getLikeSupport();

  boolean supportsIlike();

  boolean supportsEscape();

  char getEscapeChar();

  boolean supportsTransactions();

  /**
   * Per the contract, a non-null input gives a non-null result of the same type.
   */
  @Contract("!null, _ -> !null")
  <T> T escapeSqlRegex(T sql, boolean forJdbc);

  boolean isZonedTimeColumn(@Nullable String columnTypeName);

  boolean isZonedTimestampColumn(@Nullable String columnTypeName, int sqlType);

  boolean isTimestamp(int sqlType);

  boolean isZonedColumn(@Nullable String columnTypeName, int sqlType);

  @Nullable
  String parseVersion(@Nullable String versionString);

  @NotNull
  JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider connectionProvider);

  void adjustType(@NotNull Type type);

  boolean supportsCalendarInPreparedStatement();

  boolean supportsLimitMaxRows();

  /**
   * Null means no SSL at all, which differs from an empty array.
   */
  @Nullable("no support at all")
  JdbcSettings.SslMode[] supportedSslModes();

  boolean supportsIntegratedSecurity();

  /**
   * Mutable column type descriptor that adjustType changes in place.
   */
  class Type {
    public @Nullable String typeName;
    public @Nullable String typeSuffix;
    public int length;
    public int scale;
    public boolean nullable;
    public int type;
  }
}
