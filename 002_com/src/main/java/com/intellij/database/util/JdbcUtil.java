package com.intellij.database.util;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public final class JdbcUtil {
  private JdbcUtil() {
  }

  /** The throwable's message, or its class name when it has none. */
  public static @NotNull String getMessage(@NotNull Throwable t) {
    String message = t.getMessage();
    return message == null || message.isBlank() ? t.getClass().getName() : message.trim();
  }

  /** "[SQLSTATE][code] " of an SQL error that carries them, else empty. */
  public static @NotNull String getMessagePrefix(@NotNull Throwable t) {
    if (!(t instanceof SQLException e)) return "";
    String state = e.getSQLState() == null ? "" : "[" + e.getSQLState() + "]";
    String code = e.getErrorCode() == 0 ? "" : "[" + e.getErrorCode() + "]";
    return state.isEmpty() && code.isEmpty() ? "" : state + code + " ";
  }
}
