/*
 * Shared static helpers for the remote JDBC layer. The first group runs callbacks under fixed
 * exception rules: the "Safe" variants swallow failures, and the "Remote" variants turn checked
 * failures into SQLException. The detection entry points choose a database-specific helper from a
 * fixed list. They check the most specific implementations first and fall back to the generic
 * helper. Small query helpers prepare a statement, execute it and hand its first result set to a
 * callback, closing both resources. The remaining utilities parse versions, build UTC calendars
 * and convert dates.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.RemoteStatement;
import com.intellij.database.remote.jdbc.impl.ReflectionHelper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ExceptionUtilRt;
import com.intellij.util.Function;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtilRt;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcNativeUtil {
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  public final static int UNKNOWN_UPDATE_COUNT = -2;

  /**
   * Captures the first run of dot-joined digit groups, which needs at least one dot, so
   * "PostgreSQL 13.4 on x86" yields "13.4" while a bare "13" does not match.
   */
  protected static final Pattern DEFAULT_VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)");

  public static void logInfo(@NotNull String s) {
    System.out.println(s);
  }

  public static void logWarn(@Nullable String message, @Nullable Throwable e) {
    if (message != null) System.err.println(message);
    if (e != null) e.printStackTrace(System.err);
  }

  public static void closeRemoteStatementSafe(final @Nullable RemoteStatement remoteStatement) {
    if (remoteStatement == null) return;
    performSafe(new ThrowableRunnable<Exception>() {
      @Override
      public void run() throws Exception {
        remoteStatement.close();
      }
    });
  }

  /**
   * Runtime and checked exceptions are swallowed, but Errors still propagate.
   */
  public static void performSafe(@NotNull ThrowableRunnable<? extends Exception> runnable) {
    try {
      runnable.run();
    }
    catch (Exception ignore) {
    }
  }

  @Nullable
  public static <T> T computeSafe(@NotNull ThrowableComputable<T, ? extends Exception> computable) {
    try {
      return computable.compute();
    }
    catch (Exception ignore) {
    }
    return null;
  }

  /**
   * A failure or a null result both give false.
   */
  public static boolean getBooleanSafe(@NotNull ThrowableComputable<Boolean, ? extends Exception> computable) {
    Boolean res = computeSafe(computable);
    return res != null && res;
  }

  /**
   * A failure or a null result gives -1, which cannot be told apart from a computed -1.
   */
  public static int getIntSafe(@NotNull ThrowableComputable<Integer, ? extends Exception> computable) {
    Integer res = computeSafe(computable);
    return res != null ? res : -1;
  }

  /**
   * A RuntimeException is rethrown as is. A checked exception whose cause chain contains
   * AbstractMethodError makes the call a silent no-op. An SQLException is rethrown, any other
   * checked exception is wrapped, and an AssertionError is swallowed.
   */
  public static void performRemote(@NotNull ThrowableRunnable<? extends Exception> runnable) throws SQLException {
    try {
      runnable.run();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      if (ExceptionUtilRt.causedBy(e, AbstractMethodError.class)) return;
      if (e instanceof SQLException) throw (SQLException)e;
      throw new SQLException(e);
    }
    catch (AssertionError ignore) {
    }
  }

  /**
   * Follows the rules of performRemote, but the cases that are swallowed there return null here.
   */
  @Nullable
  public static <T> T computeRemote(@NotNull ThrowableComputable<T, ? extends Exception> computable) throws SQLException {
    try {
      return computable.compute();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      if (ExceptionUtilRt.causedBy(e, AbstractMethodError.class)) return null;
      if (e instanceof SQLException) throw (SQLException)e;
      throw new SQLException(e);
    }
    catch (AssertionError ignore) {
      return null;
    }
  }

  @Nullable
  public static Object tryGetString(@NotNull Object o) {
    return ReflectionHelper.tryInvokeMethod(o, "getString", null, null);
  }

  @Nullable
  public static Object tryGetBytes(@NotNull Object o) {
    return ReflectionHelper.tryInvokeMethod(o, "getBytes", null, null);
  }

  /**
   * Never returns null: any Exception during detection is logged and replaced by a new
   * GenericJdbcHelper, but Errors are not caught.
   */
  @NotNull
  public static JdbcHelperImpl detect(@NotNull Connection delegate) {
    JdbcHelperImpl res = null;
    try {
      res = detectImpl(delegate);
      logInfo("Detected: " + res.getDbmsName() + " " + res.getVersion());
    }
    catch (Exception e) {
      logWarn("DBMS detection failed", e);
    }
    return res == null ? new GenericJdbcHelper() : res;
  }

  /**
   * Returns the first helper, in specificity order, whose detect accepts the driver and URL,
   * otherwise the shared generic instance.
   */
  @NotNull
  public static JdbcHelperImpl detect(@NotNull Driver driver, @Nullable String url) {
    for (JdbcHelperImpl helper : getImplsFor("detect", Driver.class, String.class)) {
      if (helper.detect(driver, url)) return helper;
    }
    return ourGenericHelper;
  }

  @NotNull
  static JdbcHelperImpl detectImpl(@NotNull Connection delegate) throws Exception {
    DatabaseMetaData metaData = delegate.getMetaData();
    try {
      logInfo("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
    }
    catch (Exception e) {
      logWarn("Driver version detection failed", e);
    }
    String name = null;
    try {
      name = metaData.getDatabaseProductName();
    }
    catch (Throwable ignore) {
    }
    String version = null;
    try {
      version = metaData.getDatabaseProductVersion();
    }
    catch (Throwable ignore) {
    }
    return detectImpl(delegate, name, version);
  }

  /**
   * Passes a null connection, so helpers can only judge by the name and version strings.
   */
  @NotNull
  public static JdbcHelperImpl detect(@Nullable String name, @Nullable String version) throws Exception {
    return detectImpl(null, name, version);
  }

  @NotNull
  private static JdbcHelperImpl detectImpl(@Nullable Connection delegate, String name, String version)
    throws Exception {
    // The first helper to return a non-null result wins. If none does, an AssertionError is
    // thrown, so detection relies on some helper in the list accepting any input.
    for (JdbcHelperImpl helper : getImplsFor("detect", Connection.class, String.class, String.class)) {
      JdbcHelperImpl res = helper.detect(delegate, name, version);
      if (res != null) return res;
    }
    throw new AssertionError("Should not happen");
  }

  static boolean detectString(@Nullable String product, @NotNull String part) {
    // The part is used as a regex and is anchored only at a word start: "ora" matches "Oracle" in
    // any case but not "Adora", and nothing bounds the end.
    return product != null && Pattern.compile("\\b" + part, Pattern.CASE_INSENSITIVE).matcher(product).find();
  }

  /**
   * Returns the first column of the first row, or null when the query yields no rows.
   */
  @Nullable
  static String getString(@NotNull final Connection delegate, @Language("SQL") @NotNull final String sql) throws Exception {
    final Ref<String> res = Ref.create();
    consume(delegate, sql, new ThrowableConsumer<ResultSet, Exception>() {
      @Override
      public void consume(ResultSet t) throws Exception {
        res.set(t.next() ? t.getString(1) : null);
      }
    });
    return res.get();
  }

  /**
   * Reads every column of the first row only. No rows gives an empty array rather than null.
   */
  @NotNull
  static String[] getStrings(@NotNull final Connection delegate, @Language("SQL") @NotNull final String sql) throws Exception {
    final Ref<String[]> res = Ref.create();
    consume(delegate, sql, new ThrowableConsumer<ResultSet, Exception>() {
      @Override
      public void consume(ResultSet t) throws Exception {
        if (!t.next()) return;
        String[] cols = new String[t.getMetaData().getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
          cols[i] = t.getString(i + 1);
        }
        res.set(cols);
      }
    });
    return res.isNull() ? ArrayUtilRt.EMPTY_STRING_ARRAY : res.get();
  }

  static void consume(@NotNull final Connection delegate, @Language("SQL") @NotNull String sql,
                      @NotNull final ThrowableConsumer<? super ResultSet, ? extends Exception> computable) throws Exception {
    prepared(
      delegate, sql,
      new ThrowableConsumer<PreparedStatement, Exception>() {
        @Override
        public void consume(PreparedStatement t) throws Exception {
          // getResultSet is read after execute, so the SQL must produce a result set. The set is
          // closed even if the callback throws, and the statement itself is closed by prepared.
          t.execute();
          ResultSet rs = t.getResultSet();
          try {
            computable.consume(rs);
          }
          finally {
            rs.close();
          }
        }
      });
  }

  static <E extends Exception> void prepared(@NotNull Connection delegate, @Language("SQL") @NotNull String sql,
                                             @NotNull ThrowableConsumer<? super PreparedStatement, E> computable) throws E, SQLException {
    // The statement is closed in finally whether or not the callback fails.
    PreparedStatement ps = delegate.prepareStatement(sql);
    try {
      computable.consume(ps);
    }
    finally {
      ps.close();
    }
  }

  /**
   * The pattern must define capture group 1, which is what the method returns.
   */
  @Nullable
  static String findVersion(@Nullable String versionStr, @NotNull Pattern pattern) {
    if (versionStr == null) return null;
    Matcher matcher = pattern.matcher(versionStr);
    return matcher.find() ? matcher.group(1) : null;
  }

  @NotNull
  public static Calendar getUtcCalendar() {
    return Calendar.getInstance(UTC);
  }

  @NotNull
  public static Date createSqlDate(@NotNull java.util.Date value) {
    // An existing java.sql.Date is returned as the same instance; any other Date is copied by its
    // millisecond value.
    return value instanceof Date ? (Date)value : new Date(value.getTime());
  }

  /**
   * Keeps one implementation per class that declares the named public method, picking the first in
   * list order. Helpers that merely inherit that method therefore add no duplicate entry. The
   * entries are then sorted so that subclasses come before their superclasses.
   */
  private static Iterable<JdbcHelperImpl> getImplsFor(String name, Class<?>... params) {
    Map<Class<?>, JdbcHelperImpl> items = new LinkedHashMap<>();
    for (JdbcHelperImpl impl : ourImpls) {
      try {
        Class<?> declaringClass = impl.getClass().getMethod(name, params).getDeclaringClass();
        if (!items.containsKey(declaringClass)) {
          items.put(declaringClass, impl);
        }
      }
      catch (NoSuchMethodException e) {
        // getMethod finds only public methods, so every helper must expose a public method with
        // this exact signature.
        throw new AssertionError(e);
      }
    }

    List<Map.Entry<Class<?>, JdbcHelperImpl>> entries = new ArrayList<>(items.entrySet());
    Collections.sort(entries, new Comparator<Map.Entry<Class<?>, JdbcHelperImpl>>() {
      @Override
      public int compare(Map.Entry<Class<?>, JdbcHelperImpl> o1, Map.Entry<Class<?>, JdbcHelperImpl> o2) {
        return compareClasses(o1.getKey(), o2.getKey());
      }
    });
    return ContainerUtilRt.map2List(entries, new Function<Map.Entry<Class<?>, JdbcHelperImpl>, JdbcHelperImpl>() {
      @Override
      public JdbcHelperImpl fun(Map.Entry<Class<?>, JdbcHelperImpl> entry) {
        return entry.getValue();
      }
    });
  }

  /**
   * A superclass sorts after its subclass: comparing A with a subclass B gives 1. Unrelated
   * classes compare equal, so the stable sort keeps their list order.
   */
  private static int compareClasses(Class<?> o1, Class<?> o2) {
    if (o1.equals(o2)) return 0;
    if (o1.isAssignableFrom(o2)) return 1;
    if (o2.isAssignableFrom(o1)) return -1;
    return 0;
  }

  private final static GenericJdbcHelper ourGenericHelper = new GenericJdbcHelper();
  /**
   * List order breaks ties between unrelated helpers during detection. The generic helper is the
   * same instance that detect(Driver, String) returns as its fallback.
   */
  private final static List<JdbcHelperImpl> ourImpls = Arrays.asList(
    new AseJdbcHelper(),
    new Db2JdbcHelper(),
    new Db2LuwJdbcHelper(),
    new CHouseJdbcHelper(),
    new CassandraJdbcHelper(),
    new H2JdbcHelper(),
    new HsqlJdbcHelper(),
    new ExaJdbcHelper(),
    new MsJdbcHelper(),
    new AzureJdbcHelper(),
    new MysqlJdbcHelper(),
    new MariaJdbcHelper(),
    new MemJdbcHelper(),
    new GBaseJdbcHelper(),
    new OraJdbcHelper(),
    new PgJdbcHelper(),
    new RsJdbcHelper(),
    new GPlumJdbcHelper(),
    new SqliteJdbcHelper(),
    new DerbyJdbcHelper(),
    new HiveJdbcHelper(),
    new VertJdbcHelper(),
    new SFlakeJdbcHelper(),
    new MongoJdbcHelper(),
    new RedisJdbcHelper(),
    new BigQueryJdbcHelper(),

    ourGenericHelper
  );
}
