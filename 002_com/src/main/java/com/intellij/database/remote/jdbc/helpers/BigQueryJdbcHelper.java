/*
 * Adapts the generic JDBC helper to the BigQuery driver. The helper is picked either from the
 * product name reported by a connection or from the driver class name, and it takes its version
 * from the driver version when a live connection exists. It turns off escapes and transactions,
 * clears type lengths and hands out a BigQuery facade. For ARRAY and STRUCT columns,
 * getColumnTypeName reads the driver's private column metadata by reflection to build full nested
 * type names. The reflective handles are cached in instance fields, and a failed lookup falls back
 * to the superclass name from then on.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdba.jdbc.dialects.BigQueryExceptionRecognizer;
import com.intellij.database.remote.jdba.jdbc.dialects.BigQueryIntermediateFacade;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.openapi.util.text.StringUtilRt;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BigQueryJdbcHelper extends JdbcHelperImpl {
  public BigQueryJdbcHelper(@Nullable String version, @Nullable Connection raw) {
    super("BIGQUERY", version, raw);
  }

  public BigQueryJdbcHelper() {
    this(null, null);
  }

  @Nullable
  @Override
  public String parseVersion(@Nullable String s) {
    return extractVersion(s);
  }

  @NotNull
  @Override
  public JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider ds) {
    return new BigQueryIntermediateFacade(ds, BigQueryExceptionRecognizer.INSTANCE, this);
  }

  @Override
  protected void setTimestamp(@NotNull RemotePreparedStatement statement, int idx, Timestamp timestamp) throws Exception {
    statement.setTimestamp(idx, timestamp);
  }

  @Override
  protected void setTime(@NotNull RemotePreparedStatement statement,  int idx,  Time time) throws RemoteException, SQLException {
    statement.setTime(idx, time);
  }

  @Override
  public boolean supportsEscape() {
    return false;
  }


  @Override
  public char getEscapeChar() {
    return '\\';
  }

  @NotNull
  @Override
  protected String getCharsToEscape() {
    return "%_\\";
  }

  @Nullable
  @Override
  public final JdbcHelperImpl detect(@Nullable Connection delegate, @Nullable String product, @Nullable String productVer) throws Exception {
    if (!JdbcNativeUtil.detectString(product, "BigQuery")) return null;
    JdbcNativeUtil.logInfo("getDatabaseProductName: " + product);
    return create(delegate, productVer);
  }

  @NotNull
  private static JdbcHelperImpl create(@Nullable Connection delegate, @Nullable String productVer) throws Exception {
    // A live connection's driver version is used over the product version given by the caller;
    // with no connection the product version is the only source.
    String versionStr = delegate == null ? productVer : delegate.getMetaData().getDriverVersion();
    JdbcNativeUtil.logInfo("release_version: " + versionStr);
    return new BigQueryJdbcHelper(extractVersion(versionStr), delegate);
  }

  @Override
  protected void setDriverLogLevel(Driver driver, Properties properties, Level level, String logPath) {
    super.setDriverLogLevel(driver, properties, level, logPath);
    configureSimbaLogging(properties, level, logPath);
  }

  @Nullable
  public static String extractVersion(@Nullable String str) {
    return JdbcNativeUtil.findVersion(str, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return classNameContains(driver, "googlebigquery");
  }

  @Override
  public boolean supportsTransactions() {
    return false;
  }

  @Override
  public void adjustType(@NotNull JdbcHelper.Type type) {
    // Every column type is reported with length -1, whatever length the driver supplied.
    type.length = -1;
  }

  @Override
  protected Object createInfoIfNeeded(@NotNull JdbcRemoteObject exporter,
                                      @Nullable RemoteResultSet.DataRetrievingOptions options,
                                      @NotNull ResultSetMetaData metaData,
                                      int index,
                                      Object o) throws Exception {
    String typeName = metaData.getColumnTypeName(index);

    // The type name is compared ignoring case here; array and struct values are returned as they
    // are, skipping the superclass's info handling.
    if (StringUtilRt.equal("array", typeName, false) || StringUtilRt.equal("struct", typeName, false)) return o;

    return super.createInfoIfNeeded(exporter, options, metaData, index, o);
  }

  @Override
  public String getColumnTypeName(@NotNull ResultSetMetaData delegate, int idx) throws SQLException {
    String typeName = delegate.getColumnTypeName(idx);
    // Only the exact uppercase names ARRAY and STRUCT take the reflective path; every other type
    // goes straight to the superclass.
    if (!"ARRAY".equals(typeName) && !"STRUCT".equals(typeName)) return super.getColumnTypeName(delegate, idx);

    try {
      // After one attempt has failed to load the metadata class, later calls skip reflection and
      // use the superclass name at once.
      if (triedToFindClasses && myRsMetaDataClass == null) return super.getColumnTypeName(delegate, idx);
      myRsMetaDataClass = myRsMetaDataClass != null ? myRsMetaDataClass :
                          Class.forName("com.simba.googlebigquery.jdbc.common.SResultSetMetaData");
      myColumnMetaDataField = myColumnMetaDataField != null ? myColumnMetaDataField :
                              myRsMetaDataClass.getDeclaredField("m_columnMetaData");

      myColumnMetaDataField.setAccessible(true);
      Object metaData = myColumnMetaDataField.get(delegate);
      // JDBC column indexes start at 1 and the list at 0, so idx - 1 selects the entry; an index
      // past the end falls back to the superclass.
      if (!(metaData instanceof List) || idx - 1 >= ((List)metaData).size()) return super.getColumnTypeName(delegate, idx);
      Object columnMetaData = ((List)metaData).get(idx - 1);
      String nestedType = getNestedType(columnMetaData);
      if (nestedType == null) return typeName;
      // Nested fields "a INT64" become "ARRAY<STRUCT<a INT64>>" for an ARRAY column and "STRUCT<a
      // INT64>" for a STRUCT column.
      return "ARRAY".equals(typeName) ? typeName + "<STRUCT<" + nestedType + ">>" : typeName + "<" + nestedType + '>';
    }
    catch (Throwable e) {
      return super.getColumnTypeName(delegate, idx);
    }
    finally {
      // Set on every pass through the try block, so a null class cached here means the lookup
      // already failed.
      triedToFindClasses = true;
    }
  }

  @Nullable
  private String getNestedType(Object columnMetaData)
    throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
    myColumMetaDataClass = myColumMetaDataClass != null ? myColumMetaDataClass :
                           Class.forName("com.simba.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata");
    myGetNestedTypes = myGetNestedTypes != null ? myGetNestedTypes : myColumMetaDataClass.getMethod("getNestedTypes");
    // Metadata objects of another class give null, and the caller then keeps the bare ARRAY or
    // STRUCT name.
    if (!myColumMetaDataClass.isInstance(columnMetaData)) return null;
    Object nestedTypes = myGetNestedTypes.invoke(columnMetaData);
    if (!(nestedTypes instanceof List)) return null;
    return getNestedType((List)nestedTypes);
  }

  @Nullable
  private static String getNestedType(@NotNull List<?> nestedTypes) {
    StringBuilder sb = new StringBuilder();
    for (Object t : nestedTypes) {
      Map<?, ?> typeSchema = tryCast(t, Map.class);
      if (typeSchema == null) continue;
      String mode = tryCast(typeSchema.get("mode"), String.class);
      String name = tryCast(typeSchema.get("name"), String.class);
      String type = tryCast(typeSchema.get("type"), String.class);
      if ("FLOAT".equals(type)) type = "FLOAT64";
      List<?> fields = tryCast(typeSchema.get("fields"), List.class);
      if (mode == null || name == null || type == null) continue;
      if (sb.length() > 0) sb.append(", ");
      sb.append(name).append(" ");

      boolean array = "REPEATED".equals(mode);
      if (array) {
        sb.append("ARRAY<");
      }
      if (fields != null) {
        // A field with sub-fields is written as a STRUCT by recursing into them, and its own type
        // string is not used.
        sb.append("STRUCT<").append(getNestedType(fields)).append('>');
      } else {
        sb.append(type);
      }
      if (array) {
        sb.append('>');
      }
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  @Nullable
  public static <T> T tryCast(@Nullable Object obj, @NotNull Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  /**
   * Caches for the reflective lookups used by getColumnTypeName and getNestedType, filled on first
   * use and kept for the helper's lifetime.
   */
  boolean triedToFindClasses = false;
  private Class<?> myColumMetaDataClass;
  private Class<?> myRsMetaDataClass;
  private Field myColumnMetaDataField;
  private Method myGetNestedTypes;
}
