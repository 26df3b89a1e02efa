// Stand-in for the host (IDE platform): called members only. In Java, as Kotlin can't declare
// that a method throws its type parameter E.
package com.intellij.util;

public interface ThrowableConsumer<T, E extends Throwable> {
  void consume(T t) throws E;
}
