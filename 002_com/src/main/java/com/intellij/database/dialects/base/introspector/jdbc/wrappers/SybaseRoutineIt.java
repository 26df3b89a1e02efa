/*
 * Turns an iterator of tables into routine records for one schema. Each table fills a storage
 * object from getStorageToFill, is named after the table and is marked as a function.
 * isSybTableName is a separate static filter on table name and type.
 */
package com.intellij.database.dialects.base.introspector.jdbc.wrappers;

import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.Routine;
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.Schema;
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.Table;
import com.intellij.database.model.DasRoutine;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class SybaseRoutineIt extends ClosableIt.DelegateMutableIt<Table, Routine> {
  private final Schema mySchema;

  SybaseRoutineIt(@NotNull Schema schema,
                  Iterator<? extends Table> it) {
    super(it);
        mySchema = schema;
  }

  @Override
  protected @NotNull Routine createStorage() {
    return new Routine(mySchema, null, "");
  }

  /**
   * True for any type other than "SYSTEM TABLE"; for system tables, only when the name starts with
   * "sys". For example, ("sysobjects", "SYSTEM TABLE") gives true, and ("foo", "SYSTEM TABLE")
   * gives false. The name must be non-null whenever the type is "SYSTEM TABLE".
   */
  public static boolean isSybTableName(String name, String type) {
    return !"SYSTEM TABLE".equals(type) || name.startsWith("sys");
  }

  @Override
  protected Routine calcValue(Table cur) {
    if(cur == null) return skip();
    Routine res = getStorageToFill();
    res.name = cur.name;
    res.specificName = cur.name;
    // Every table is reported as FUNCTION; no other routine kind is produced here.
    res.kind = DasRoutine.Kind.FUNCTION;
    res.comment = cur.comment;
    return res;
  }
}
