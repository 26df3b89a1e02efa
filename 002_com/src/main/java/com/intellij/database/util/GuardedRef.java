package com.intellij.database.util;

/** A value held until closed. */
public interface GuardedRef<T> extends AutoCloseable {
  T get();

  @Override
  void close();
}
