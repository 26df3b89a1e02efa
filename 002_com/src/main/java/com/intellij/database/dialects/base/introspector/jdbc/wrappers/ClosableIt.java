package com.intellij.database.dialects.base.introspector.jdbc.wrappers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/** An iterator over rows that holds a resource until closed. */
public interface ClosableIt<T> extends Iterator<T>, AutoCloseable {
  @Override
  default void close() {
  }

  /**
   * Maps the rows of a delegate iterator into one storage object, refilled for every row, so a
   * value is valid only until the next call. A row mapped to {@link #skip()} is left out.
   */
  abstract class DelegateMutableIt<S, T> implements ClosableIt<T> {
    private final Iterator<? extends S> myDelegate;
    private T myStorage;
    private T myNext;
    private boolean myReady;
    private boolean mySkipped;

    protected DelegateMutableIt(Iterator<? extends S> delegate) {
      myDelegate = delegate;
    }

    protected abstract @NotNull T createStorage();

    protected abstract T calcValue(S cur);

    protected T skip() {
      mySkipped = true;
      return null;
    }

    protected T getStorageToFill() {
      if (myStorage == null) myStorage = createStorage();
      return myStorage;
    }

    @Override
    public boolean hasNext() {
      while (!myReady && myDelegate.hasNext()) {
        mySkipped = false;
        T value = calcValue(myDelegate.next());
        if (!mySkipped) {
          myNext = value;
          myReady = true;
        }
      }
      return myReady;
    }

    @Override
    public T next() {
      if (!hasNext()) throw new NoSuchElementException();
      myReady = false;
      return myNext;
    }

    @Override
    public void close() {
      if (myDelegate instanceof AutoCloseable closeable) {
        try {
          closeable.close();
        }
        catch (Exception ignored) {
        }
      }
    }
  }
}
