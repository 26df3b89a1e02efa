/*
 * Typed keys for reading and writing connection settings in an untyped string-keyed map. Each
 * Setting casts the stored value to its type parameter on read, so a value of the wrong type only
 * fails where the caller uses it.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcSettings {

  public enum SslMode {
    REQUIRE, VERIFY_CA, VERIFY_FULL;

    public static final SslMode[] EMPTY_ARRAY = new SslMode[0];
  }

  private static <T> Setting<T> create(@NotNull String key) {
    return new Setting<T>(key);
  }

  public static class Setting<T> {

    private final String myKey;

    private Setting(@NotNull String key) {
      myKey = key;
    }

    /**
     * Accepts null values, subject to the given map's own rules.
     */
    public void put(@NotNull Map<String, ? super T> map, T value) {
      map.put(myKey, value);
    }

    /**
     * The cast is unchecked, so a stored value of another type surfaces as a ClassCastException at
     * the caller.
     */
    @Nullable
    public T get(@NotNull Map<String, ?> map) {
      //noinspection unchecked
      return (T)map.get(myKey);
    }

    @Nullable
    public T remove(@NotNull Map<String, ?> map) {
      //noinspection unchecked
      return (T)map.remove(myKey);
    }

    /**
     * A missing key gives def, and a non-Boolean value throws ClassCastException.
     */
    public boolean is(@NotNull Map<String, ?> map, boolean def) {
      Boolean value = (Boolean)map.get(myKey);
      return value == null ? def : value;
    }
  }

  public static final Setting<SslMode> SSL_MODE = create("SSL_MODE");
  public static final Setting<Boolean> INTEGRATED_SECURITY = create("INTEGRATED_SECURITY");
}
