package com.intellij.database.util;

/** The database plug-in's helpers: {@link DbImplUtilCore} and what builds on it. */
public class DbImplUtil extends DbImplUtilCore {
  protected DbImplUtil() {
  }
}
