package com.intellij.database.util;

import com.intellij.database.data.types.OperationsHelper;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.ObjectKind;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The database plug-in's helpers: {@link DbImplUtilCore} and what builds on it. */
public class DbImplUtil extends DbImplUtilCore {
  protected DbImplUtil() {
  }

  /**
   * The search path to switch a connection to for objects under {@code searchPath}: its database
   * only, as a connection can't reach another database. Null when it names no database.
   */
  public static @Nullable SearchPath getDatabaseToSwitch(@NotNull LocalDataSource dataSource, @Nullable SearchPath searchPath) {
    if (searchPath == null) return null;
    for (ObjectPath path : searchPath.elements()) {
      ObjectPath database = path == null ? null : path.findParent(ObjectKind.DATABASE, false);
      if (database != null) return SearchPath.of(database);
    }
    return null;
  }

  /** Writes the predicates joined by {@code operator} ("OR", "AND"), each in parentheses. */
  public static void composeWhereCondition(@NotNull Appendable builder,
                                           @NotNull List<? extends OperationsHelper.PredicateProducer> predicates,
                                           @NotNull String operator,
                                           boolean newLines) {
    try {
      boolean first = true;
      for (OperationsHelper.PredicateProducer predicate : predicates) {
        if (!first) builder.append(newLines ? "\n" : " ").append(operator).append(' ');
        first = false;
        builder.append('(');
        predicate.produce(builder);
        builder.append(')');
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
