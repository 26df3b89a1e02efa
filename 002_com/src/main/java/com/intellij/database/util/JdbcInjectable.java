package com.intellij.database.util;

import com.intellij.database.Dbms;
import com.intellij.database.extractors.FormatterCreator;
import com.intellij.database.run.ui.grid.editors.FormatsCache;

/** A cell value that builds the value its driver is given. */
public interface JdbcInjectable {
  Object injection(Dbms dbms, FormatsCache formatsCache, FormatterCreator formatterCreator);
}
