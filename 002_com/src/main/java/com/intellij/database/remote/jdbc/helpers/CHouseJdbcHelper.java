/*
 * Adapts the generic JDBC helper to ClickHouse. Detection by product name builds a helper whose
 * version comes from "select version()" on a live connection, or else from the reported product
 * version. connect adds a random session_id property before handing off to the superclass. The
 * remaining overrides tell callers which features to avoid (escapes, calendars in statements,
 * max-rows limits, transactions), remap uuid columns to VARCHAR and strip the Nullable(...)
 * wrapper from type names. Null checks on @NotNull parameters and results all go through one
 * reporting method that throws.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.RemotePreparedStatement;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.ClickHouse;
import org.jetbrains.dekaf.jdbc.CHouseIntermediateFacade;
import org.jetbrains.dekaf.jdbc.ExasolExceptionRecognizer;
import org.jetbrains.dekaf.jdbc.JdbcIntermediateFacade;

/**
 * ClickHouse JDBC helper
 */
public class CHouseJdbcHelper extends JdbcHelperImpl {

  /**
   * System property key; when it holds exactly "false", connect returns null instead of opening a
   * session-tagged connection.
   */
  private static final String CHOUSE_HACKS = "dg.clickhouse.hacks";

  public CHouseJdbcHelper(@Nullable String version, @Nullable Connection delegate) {
    // Passes the ClickHouse RDBMS marker, the parsed version and the optional live connection to
    // the superclass.
    super(ClickHouse.RDBMS, version, delegate);
  }

  @SuppressWarnings("UnusedDeclaration")
  public CHouseJdbcHelper() {
    this(null, null);
  }

  @Nullable
  @Override
  public String parseVersion(@Nullable String str) {
    return extractVersion(str);
  }

  @NotNull
  @Override
  public JdbcIntermediateFacade createFacade(@NotNull DataSource ds) {
    if (ds == null) {
      $$$reportNull$$$0(0);
    }
    JdbcIntermediateFacade facade = new CHouseIntermediateFacade(ds, 1, false, ExasolExceptionRecognizer.INSTANCE);
    if (facade == null) {
      $$$reportNull$$$0(1);
    }
    return facade;
  }

  @Override
  protected void setTimestamp(@NotNull RemotePreparedStatement ps, int idx, Timestamp x) throws Exception {
    if (ps == null) {
      $$$reportNull$$$0(2);
    }
    ps.setTimestamp(idx, x);
  }

  @Override
  protected void setTime(@NotNull RemotePreparedStatement ps, int idx, Time x) throws RemoteException, SQLException {
    if (ps == null) {
      $$$reportNull$$$0(3);
    }
    ps.setTime(idx, x);
  }

  @Override
  public char getEscapeChar() {
    return '\\';
  }

  @NotNull
  @Override
  protected String getCharsToEscape() {
    // Percent, underscore and backslash are escaped with the backslash from getEscapeChar, even
    // though supportsEscape reports false.
    String charsToEscape = "%_\\";
    if (charsToEscape == null) {
      $$$reportNull$$$0(4);
    }
    return charsToEscape;
  }

  @Override
  public boolean supportsEscape() {
    return false;
  }

  @Override
  public int fixJdbcType(@Nullable String schemaTypeName, @Nullable String schemaType, int jdbcType) {
    // Only the pairing of Types.OTHER with a type name equal to "uuid" in any case is remapped;
    // for example, ("UUID", _, OTHER) becomes VARCHAR, and every other combination goes to the
    // superclass.
    if (jdbcType == Types.OTHER && "uuid".equalsIgnoreCase(schemaTypeName)) {
      return Types.VARCHAR;
    }
    return super.fixJdbcType(schemaTypeName, schemaType, jdbcType);
  }

  @Override
  protected boolean isDriverFailsOnType(int jdbcType, String columnClass) {
    // Arrays are flagged as failing in addition to whatever the superclass already flags.
    return super.isDriverFailsOnType(jdbcType, columnClass) || jdbcType == Types.ARRAY;
  }

  @Override
  public void adjustType(@NotNull JdbcHelper.Type type) {
    if (type == null) {
      $$$reportNull$$$0(5);
    }
    String nullablePrefix = "Nullable(";
    // Removes one wrapper layer. For example, "Nullable(String)" sets nullable to true, and the
    // substring from index 9 to length minus 1 leaves "String". A nested wrapper keeps its inner
    // layer.
    if (type.typeName != null && type.typeName.startsWith(nullablePrefix) && type.typeName.endsWith(")")) {
      type.nullable = true;
      type.typeName = type.typeName.substring(nullablePrefix.length(), type.typeName.length() - 1);
    }
    // Runs after unwrapping, so a length survives only when the bare name equals "fixedstring"
    // ignoring case. A null type name also gets -1.
    if (!"fixedstring".equalsIgnoreCase(type.typeName)) {
      type.length = -1;
    }
  }

  @Override
  public boolean supportsCalendarInPreparedStatement() {
    return false;
  }

  @Override
  public boolean supportsLimitMaxRows() {
    return false;
  }

  @Override
  @Nullable
  public final JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String productName, @Nullable String productVersion) throws Exception {
    // Returns null for other product names, so the caller sees no match from this helper.
    if (!JdbcNativeUtil.detectString(productName, "ClickHouse")) return null;
    JdbcNativeUtil.logInfo("getDatabaseProductName: " + productName);

    return create(delegate, productVersion);
  }

  @Override
  @Nullable
  public final Connection connect(@NotNull Driver driver, String url, Properties info) throws SQLException {
    if (driver == null) {
      $$$reportNull$$$0(6);
    }
    // Only driver classes whose fully qualified name contains lowercase "clickhouse" get the
    // session handling; any other driver yields null.
    if (!driver.getClass().getName().contains("clickhouse")) {
      return null;
    }
    if ("false".equals(System.getProperty(CHOUSE_HACKS))) {
      return null;
    }

    // A null info is replaced with an empty set. An existing session_id is left untouched, so
    // callers can choose their own session; otherwise a fixed prefix plus a random UUID is used.
    if (info == null) info = new Properties();
    if (!info.containsKey("session_id")) {
      String sessionId = "DataGrip_" + UUID.randomUUID().toString();
      info.setProperty("session_id", sessionId);
      JdbcNativeUtil.logInfo("Generated session_id: " + sessionId);
    }

    return super.connect(driver, url, info);
  }

  @NotNull
  private static CHouseJdbcHelper create(@Nullable Connection delegate, @Nullable String productVersion) throws Exception {
    // With a live connection, the server's own answer takes precedence over the reported
    // productVersion.
    String version = delegate == null ? productVersion : JdbcNativeUtil.getString(delegate, "select version()");
    JdbcNativeUtil.logInfo("version: " + version);

    CHouseJdbcHelper helper = new CHouseJdbcHelper(extractVersion(version), delegate);
    if (helper == null) {
      $$$reportNull$$$0(7);
    }
    return helper;
  }

  @Nullable
  public static String extractVersion(@Nullable String str) {
    return JdbcNativeUtil.findVersion(str, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @Override
  public boolean getAutoCommit(Connection delegate) {
    // Reports auto-commit as on for any connection, consistent with supportsTransactions returning
    // false.
    return true;
  }

  /**
   * @see com.intellij.database.remote.jdbc.helpers.JdbcHelperImpl#getAutoCommit(java.sql.Connection)
   */
  @Override
  public boolean supportsTransactions() {
    return false;
  }

  private static void $$$reportNull$$$0(int i) {
    // Codes 1, 4 and 7 mark null results and throw IllegalStateException with the class and
    // method. All other codes mark null arguments and throw IllegalArgumentException naming the
    // parameter, class and method. For example, code 6 yields "Argument for @NotNull parameter
    // 'driver' of com/intellij/database/remote/jdbc/helpers/CHouseJdbcHelper.connect must not be
    // null".
    boolean isReturn = i == 1 || i == 4 || i == 7;
    String format = isReturn
                    ? "@NotNull method %s.%s must not return null"
                    : "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    Object[] args = new Object[isReturn ? 2 : 3];
    switch (i) {
      case 1:
      case 4:
      case 7:
        args[0] = "com/intellij/database/remote/jdbc/helpers/CHouseJdbcHelper";
        break;
      case 2:
      case 3:
        args[0] = "statement";
        break;
      case 5:
        args[0] = "e";
        break;
      case 6:
        args[0] = "driver";
        break;
      default:
        args[0] = "ds";
        break;
    }
    switch (i) {
      case 1:
        args[1] = "createFacade";
        break;
      case 4:
        args[1] = "getCharsToEscape";
        break;
      case 7:
        args[1] = "create";
        break;
      default:
        args[1] = "com/intellij/database/remote/jdbc/helpers/CHouseJdbcHelper";
        break;
    }
    switch (i) {
      case 1:
      case 4:
      case 7:
        break;
      case 2:
        args[2] = "setTimestamp";
        break;
      case 3:
        args[2] = "setTime";
        break;
      case 5:
        args[2] = "adjustType";
        break;
      case 6:
        args[2] = "connect";
        break;
      default:
        args[2] = "createFacade";
        break;
    }
    String message = String.format(format, args);
    throw isReturn ? new IllegalStateException(message) : new IllegalArgumentException(message);
  }
}
