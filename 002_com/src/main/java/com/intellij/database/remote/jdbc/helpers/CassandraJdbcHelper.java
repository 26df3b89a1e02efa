/*
 * Adapts the generic JDBC helper to Cassandra. It recognises the server by product name and the
 * driver by class name, reads the version from system.local, and wraps connections in a
 * Cassandra-specific remote connection. It reports transactions, LIKE and escapes as unsupported
 * and auto-commit as always on. detect hands off to create, which builds the helper with an
 * already parsed version. Results from the driver go through wrapIfNeeded, which sends UDT values
 * as their text. toValidLiteral renders Java collections as CQL literal text.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.RemoteConnection;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.cassandra.RemoteCassandraConnectionImpl;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Cassandra;
import org.jetbrains.dekaf.jdbc.CassandraExceptionRecognizer;
import org.jetbrains.dekaf.jdbc.CassandraIntermediateFacade;
import org.jetbrains.dekaf.jdbc.JdbcIntermediateFacade;

public class CassandraJdbcHelper extends JdbcHelperImpl {
  /**
   * Lower-case type names that hasCodec rejects. hasCodec lowercases its argument first, so "SET"
   * or "Map" also match.
   */
  private static final Set<String> TYPES_WITHOUT_CODEC = new HashSet<String>();
  static {
    TYPES_WITHOUT_CODEC.add("set");
    TYPES_WITHOUT_CODEC.add("map");
    TYPES_WITHOUT_CODEC.add("list");
    TYPES_WITHOUT_CODEC.add("tuple");
    TYPES_WITHOUT_CODEC.add("udt");
  }

  public CassandraJdbcHelper(@Nullable String version, @Nullable Connection connection) {
    super(Cassandra.RDBMS, version, connection);
  }

  public CassandraJdbcHelper() {this(null, null);}

  @Nullable
  @Override
  public String parseVersion(@Nullable String releaseVersion) {
    return extractVersion(releaseVersion);
  }

  @Override
  @NotNull
  public JdbcIntermediateFacade createFacade(@NotNull DataSource ds) {
    return new CassandraIntermediateFacade(ds, 1, false, CassandraExceptionRecognizer.INSTANCE);
  }

  @Override
  protected void setTimestamp(@NotNull RemotePreparedStatement ps, int i, Timestamp x) throws Exception {
    ps.setTimestamp(i, x);
  }

  @Override
  protected void setTime(@NotNull RemotePreparedStatement ps, int i, Time x) throws RemoteException, SQLException {
    ps.setTime(i, x);
  }

  @Override
  public boolean supportsEscape() {
    return false;
  }

  @Override
  @Nullable
  public final JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVersion)
    throws Exception {
    // A product name that doesn't match yields null, and no query runs and no helper is built.
    if (!JdbcNativeUtil.detectString(product, "Cassandra")) return null;

    JdbcNativeUtil.logInfo("getDatabaseProductName: " + product);

    return create(delegate, productVersion);
  }

  @NotNull
  private static JdbcHelperImpl create(@Nullable Connection delegate, @Nullable String productVersion) throws Exception {
    // Without a live connection, the product version stands in for the server release version.
    String version = delegate == null
                     ? productVersion
                     : JdbcNativeUtil.getString(delegate, "select release_version from system.local");
    JdbcNativeUtil.logInfo("release_version: " + version);

    // The raw release string is parsed by extractVersion here, so the helper holds only the
    // extracted version, or null if nothing matches.
    return new CassandraJdbcHelper(extractVersion(version), delegate);
  }

  @Nullable
  public static String extractVersion(@Nullable String releaseVersion) {
    return JdbcNativeUtil.findVersion(releaseVersion, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @Override
  public JdbcHelper.LikeSupport getLikeSupport() {
    return JdbcHelper.LikeSupport.NONE;
  }

  @Override
  public boolean getAutoCommit(Connection delegate) {
    // Returns true without asking the delegate, in line with supportsTransactions reporting false.
    return true;
  }

  @Override
  public boolean supportsTransactions() {
    return false;
  }

  @Override
  public RemoteConnection wrap(Connection connection) {
    return new RemoteCassandraConnectionImpl(connection, this);
  }

  @Override
  public int fixUpdateCount(int updateCount) {
    // A zero count is turned into Statement.SUCCESS_NO_INFO (-2), so it reads as "unknown" rather
    // than "no rows". Any other count, such as 3, passes through unchanged.
    if (updateCount == 0) return java.sql.Statement.SUCCESS_NO_INFO;
    return updateCount;
  }

  @Override
  public Object wrapIfNeeded(@NotNull JdbcRemoteObject exporter, Object object) throws RemoteException, SQLException {
    if (object == null) return null;
    // Matching on the class name means no DataStax type is needed to compile or load this helper.
    // Any other object falls through to the base wrapping.
    String className = object.getClass().getName();
    if (className.equals("com.datastax.driver.core.UDTValue")) {
      return new CassUdtValueWrapper(object.toString());
    }
    return super.wrapIfNeeded(exporter, object);
  }

  /**
   * Recursively renders values as CQL literals. Sets and maps use braces, lists use brackets,
   * strings are quoted and anything else uses toString, so numbers stay bare. For example, a map
   * from 1 to a list holding "it's" becomes {1: ['it''s']}. Element order follows each
   * collection's own iteration order.
   */
  static public String toValidLiteral(Object o) {
    if (o instanceof Set) {
      StringBuilder result = new StringBuilder("{");
      Set<?> set = (Set<?>)o;
      boolean start = true;
      for (Object setValue : set) {
        if (start) {
          start = false;
        }
        else {
          result.append(", ");
        }
        result.append(toValidLiteral(setValue));
      }
      return result.append("}").toString();
    }
    else if (o instanceof Map<?, ?>) {
      StringBuilder result = new StringBuilder("{");
      Map<?, ?> map = (Map<?, ?>)o;
      boolean start = true;
      for (Object key : map.keySet()) {
        if (start) {
          start = false;
        }
        else {
          result.append(", ");
        }
        // Each value is fetched with map.get(key) and rendered with the same rules as its key.
        result.append(toValidLiteral(key)).append(": ").append(toValidLiteral(map.get(key)));
      }
      return result.append("}").toString();
    }
    else if (o instanceof List<?>) {
      StringBuilder result = new StringBuilder("[");
      boolean start = true;
      for (Object value : (List<?>)o) {
        if (start) start = false;
        else result.append(", ");

        result.append(toValidLiteral(value));
      }
      return result.append("]").toString();
    }
    else if (o instanceof String) {
      return quote((String)o);
    }
    else {
      return o.toString();
    }
  }

  private static String quote(String s) {
    // Single quotes are doubled, which is how CQL escapes them, so O'Brien becomes 'O''Brien'. The
    // quote character has no special meaning as a regex, so replaceAll acts as a plain replace.
    return "'" + s.replaceAll("'", "''") + "'";
  }

  public static boolean hasCodec(@NotNull String typeName) {
    return !TYPES_WITHOUT_CODEC.contains(typeName.toLowerCase());
  }

  @Nullable
  @Override
  public Connection connect(@NotNull Driver driver, String jdbcUrl, @NotNull Properties connectionProperties,
                            @NotNull Map<String, Serializable> extraParams) throws SQLException {
    // Only drivers whose class name contains "Cassandra" are accepted. For any other driver this
    // returns null, and the base connect is not called.
    if (!driver.getClass().getName().contains("Cassandra")) return null;
    return super.connect(driver, jdbcUrl, connectionProperties, extraParams);
  }

  @Override
  protected void enableSsl(@NotNull Properties properties) {
    // Turns on SSL by setting the sslenabled connection property to "true".
    properties.setProperty("sslenabled", "true");
  }

  /**
   * Serializable holder that keeps only the text form of a UDT value and returns it unchanged from
   * toString.
   */
  public static class CassUdtValueWrapper implements Serializable {
    private final String myValue;

    public CassUdtValueWrapper(String value) {
      this.myValue = value;
    }

    @Override
    public String toString() {
      return myValue;
    }
  }
}
