/*
 * Supplies the defaults that every DBMS helper inherits: detection that matches nothing, a plain
 * driver connection with an SSL hook, LIKE escaping, zoned time checks, version parsing and facade
 * creation. Subclasses override the two detect methods and any hooks where their DBMS differs. A
 * detected helper carries the DBMS name, the parsed version and the connection it was built for.
 * The connect that takes extra parameters lets enableSsl adjust the properties first and only then
 * opens the connection, so SSL settings must be written before that call.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdbc.RemoteConnection;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.RemoteConnectionImpl;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Rdbms;

/**
 * Base of the per-DBMS helpers: the defaults of {@link JdbcHelper}, the DBMS name and the version
 * found at detection, and the connection hooks the helpers override.
 */
public abstract class JdbcHelperImpl implements JdbcHelper {
  /**
   * Set once at construction; toString prints it together with the version.
   */
  private final String myDbmsName;
  /**
   * Null when no version was found or none was given.
   */
  private final String myVersion;
  /**
   * The connection this helper was detected for. It may be null for an instance used only to run
   * detect.
   */
  protected final Connection myDelegate;

  protected JdbcHelperImpl(@NotNull String dbmsName, @Nullable String version, @Nullable Connection delegate) {
    myDbmsName = dbmsName;
    myVersion = version;
    myDelegate = delegate;
  }

  /**
   * Uses the Rdbms code as the DBMS name.
   */
  protected JdbcHelperImpl(@NotNull Rdbms rdbms, @Nullable String version, @Nullable Connection delegate) {
    this(rdbms.code, version, delegate);
  }

  @NotNull
  public String getDbmsName() {
    return myDbmsName;
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  /** A helper for this DBMS when the product name is its own, else null. */
  @Nullable
  public JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion) throws Exception {
    // The base matches no product; subclasses override this, usually through detectByName.
    return null;
  }

  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Likewise, the base accepts no driver.
    return false;
  }

  /** A helper of this DBMS when the product name matches {@code part}, else null. */
  @Nullable
  protected JdbcHelperImpl detectByName(@Nullable String product, @NotNull String part, @Nullable String productVersion,
                                        @NotNull java.util.function.Function<String, JdbcHelperImpl> factory) {
    // The factory receives the result of parseVersion, not the raw string, so a subclass that
    // overrides parseVersion changes the version its detected helper stores.
    return JdbcNativeUtil.detectString(product, part) ? factory.apply(parseVersion(productVersion)) : null;
  }

  @Nullable
  public Connection connect(@NotNull Driver driver, String url, Properties info) throws SQLException {
    // Delegates straight to the driver, which by JDBC contract returns null when it does not
    // handle the URL.
    return driver.connect(url, info);
  }

  /** Applies the SSL mode of {@code extraParams} to the properties, then connects. */
  @Nullable
  public Connection connect(@NotNull Driver driver, String url, @NotNull Properties info,
                            @NotNull Map<String, Serializable> extraParams) throws SQLException {
    // When the extra parameters hold no SSL mode, the properties are left untouched.
    JdbcSettings.SslMode sslMode = JdbcSettings.SSL_MODE.get(extraParams);
    if (sslMode != null) enableSsl(driver, info, sslMode);
    // Goes through the three-argument connect, so an override of that method also applies here.
    return connect(driver, url, info);
  }

  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
    // By default the driver and the mode are ignored and the call passes to the property-only
    // hook, which does nothing; subclasses may override either level.
    enableSsl(properties);
  }

  protected void enableSsl(@NotNull Properties properties) {
  }

  protected static void setIfEmpty(@NotNull Properties properties, @NotNull String key, @NotNull String value) {
    // Fills only a missing or empty key, so a value already supplied wins; for example, LogLevel=1
    // already present stays 1.
    if (properties.getProperty(key) == null || properties.getProperty(key).isEmpty()) properties.setProperty(key, value);
  }

  protected static boolean classNameContains(@NotNull Driver driver, @NotNull String part) {
    // Case-insensitive substring test on the driver's runtime class name; for example, a class
    // org.x.MySqlDriver contains mysql after lowercasing.
    return driver.getClass().getName().toLowerCase().contains(part.toLowerCase());
  }

  protected void setTimestamp(@NotNull RemotePreparedStatement ps, int idx, Timestamp x) throws Exception {
    // Binds the value with the UTC calendar from JdbcNativeUtil, so the driver interprets it in
    // UTC rather than in the JVM zone; setTime below does the same.
    ps.setTimestamp(idx, x, JdbcNativeUtil.getUtcCalendar());
  }

  protected void setTime(@NotNull RemotePreparedStatement ps, int idx, Time x) throws RemoteException, SQLException {
    ps.setTime(idx, x, JdbcNativeUtil.getUtcCalendar());
  }

  @NotNull
  protected String getCharsToEscape() {
    // Both LIKE wildcards plus the escape char itself; with the default backslash this is %_
    // followed by a backslash.
    return "%_" + getEscapeChar();
  }

  public int fixJdbcType(@Nullable String schemaTypeName, @Nullable String schemaType, int jdbcType) {
    // Identity by default: the type the driver reports is kept.
    return jdbcType;
  }

  protected boolean isDriverFailsOnType(int jdbcType, String columnClass) {
    return false;
  }

  public boolean getAutoCommit(Connection delegate) throws SQLException {
    return delegate.getAutoCommit();
  }

  public RemoteConnection wrap(Connection connection) {
    // Each call creates a new remote connection bound to this helper, so the helper's overrides
    // apply to it.
    return new RemoteConnectionImpl(connection, this);
  }

  public int fixUpdateCount(int updateCount) {
    // Passes the driver's count through unchanged.
    return updateCount;
  }

  public Object wrapIfNeeded(@NotNull JdbcRemoteObject exporter, Object object) throws RemoteException, SQLException {
    return object;
  }

  protected Object createInfoIfNeeded(@NotNull JdbcRemoteObject exporter,
                                      @Nullable RemoteResultSet.DataRetrievingOptions options,
                                      @NotNull ResultSetMetaData metaData,
                                      int index,
                                      Object o) throws Exception {
    // By default the value is returned exactly as it was read.
    return o;
  }

  public String getColumnTypeName(@NotNull ResultSetMetaData delegate, int idx) throws SQLException {
    return delegate.getColumnTypeName(idx);
  }

  protected void setDriverLogLevel(Driver driver, Properties properties, Level level, String logPath) {
  }

  /** Simba drivers log by the LogLevel (0 off .. 6 trace) and LogPath properties. */
  protected static void configureSimbaLogging(Properties properties, Level level, String logPath) {
    // Maps java.util.logging levels onto the Simba scale by thresholds. For example, WARNING (900)
    // is below SEVERE (1000) but at least WARNING, giving 3, while FINER (400) is below FINE
    // (500), giving 6. OFF and anything above it gives 0, and no level maps to 1.
    int simbaLevel = level.intValue() >= Level.OFF.intValue() ? 0 :
                     level.intValue() >= Level.SEVERE.intValue() ? 2 :
                     level.intValue() >= Level.WARNING.intValue() ? 3 :
                     level.intValue() >= Level.INFO.intValue() ? 4 :
                     level.intValue() >= Level.FINE.intValue() ? 5 : 6;
    // Written only when absent, so an explicit LogLevel property overrides this mapping.
    setIfEmpty(properties, "LogLevel", String.valueOf(simbaLevel));
    // Without a path, no LogPath is set.
    if (logPath != null) setIfEmpty(properties, "LogPath", logPath);
  }

  @Override
  public LikeSupport getLikeSupport() {
    return LikeSupport.FULL;
  }

  @Override
  public boolean supportsIlike() {
    return false;
  }

  @Override
  public boolean supportsEscape() {
    return true;
  }

  @Override
  public char getEscapeChar() {
    return '\\';
  }

  @Override
  public boolean supportsTransactions() {
    return true;
  }

  /** Puts the escape char before each LIKE wildcard (and the escape char itself) of a string. */
  @Override
  public <T> T escapeSqlRegex(T sql, boolean forJdbc) {
    // Non-strings, and calls not meant for JDBC, pass through unchanged; the cast back to T below
    // holds because sql was a String.
    if (!(sql instanceof String s) || !forJdbc) return sql;
    String chars = getCharsToEscape();
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // For example, 50%_off becomes 50\%\_off with the default backslash.
      if (chars.indexOf(c) >= 0) sb.append(getEscapeChar());
      sb.append(c);
    }
    //noinspection unchecked
    return (T)sb.toString();
  }

  @Override
  public boolean isZonedTimeColumn(@Nullable String columnTypeName) {
    // Whole-string match on the lowercased name: time followed by tz or " with time zone". So
    // timetz and TIME WITH TIME ZONE match, but time and timestamptz do not.
    return columnTypeName != null && columnTypeName.toLowerCase().matches("time(tz| with time zone)");
  }

  @Override
  public boolean isZonedTimestampColumn(@Nullable String columnTypeName, int sqlType) {
    // Zoned when the JDBC type already says so, or when a plain TIMESTAMP column has the type name
    // timestamptz or timestamp with time zone; a TIMESTAMP named timestamp is not zoned.
    return sqlType == Types.TIMESTAMP_WITH_TIMEZONE ||
           isTimestamp(sqlType) && columnTypeName != null && columnTypeName.toLowerCase().matches("timestamp(tz| with time zone)");
  }

  @Override
  public boolean isTimestamp(int sqlType) {
    // Counts the zoned JDBC timestamp type as a timestamp too.
    return sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE;
  }

  @Override
  public boolean isZonedColumn(@Nullable String columnTypeName, int sqlType) {
    return isZonedTimeColumn(columnTypeName) || isZonedTimestampColumn(columnTypeName, sqlType);
  }

  @Nullable
  @Override
  public String parseVersion(@Nullable String versionString) {
    // Uses the default pattern from JdbcNativeUtil; the result becomes the version of helpers
    // built through detectByName.
    return JdbcNativeUtil.findVersion(versionString, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @NotNull
  @Override
  public JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider connectionProvider) {
    return new JdbcIntermediateFacade(connectionProvider, this);
  }

  /** The facade of the older helpers, which connect through a {@link DataSource}. */
  @NotNull
  public org.jetbrains.dekaf.jdbc.JdbcIntermediateFacade createFacade(@NotNull DataSource ds) {
    // Built with the same fixed arguments 1, false and null for every helper.
    return new org.jetbrains.dekaf.jdbc.JdbcIntermediateFacade(ds, 1, false, null);
  }

  @Override
  public void adjustType(@NotNull Type type) {
  }

  @Override
  public boolean supportsCalendarInPreparedStatement() {
    return true;
  }

  @Override
  public boolean supportsLimitMaxRows() {
    return true;
  }

  @Nullable
  @Override
  public JdbcSettings.SslMode[] supportedSslModes() {
    // The default declares no SSL modes, returning null rather than an empty array.
    return null;
  }

  @Override
  public boolean supportsIntegratedSecurity() {
    return false;
  }

  @Override
  public String toString() {
    // For example, MYSQL with version 8.0 prints "MYSQL 8.0"; without a version, only the name is
    // printed.
    return myDbmsName + (myVersion == null ? "" : " " + myVersion);
  }
}
