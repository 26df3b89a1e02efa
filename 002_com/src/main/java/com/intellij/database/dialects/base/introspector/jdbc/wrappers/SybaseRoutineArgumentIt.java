/*
 * Turns an iterator of table columns into routine arguments for one schema, filling a storage
 * object from getStorageToFill (made by createStorage) for each column. The column's table name
 * becomes the routine name. The column name decides whether the argument is a return value or an
 * input.
 */
package com.intellij.database.dialects.base.introspector.jdbc.wrappers;

import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.Routine;
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.RoutineArgument;
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.Schema;
import com.intellij.database.dialects.base.introspector.jdbc.wrappers.DatabaseMetaDataWrapper.TableColumn;
import com.intellij.database.model.DasArgument;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class SybaseRoutineArgumentIt extends ClosableIt.DelegateMutableIt<TableColumn, RoutineArgument> {
  private final Schema mySchema;

  SybaseRoutineArgumentIt(@NotNull Schema schema,
                          Iterator<? extends TableColumn> it) {
    super(it);
        mySchema = schema;
  }

  @Override
  protected @NotNull RoutineArgument createStorage() {
    // The routine starts with the schema, a null second argument and an empty name; calcValue
    // overwrites the name fields for each column.
    return new RoutineArgument(new Routine(mySchema, null, ""));
  }

  @Override
  protected RoutineArgument calcValue(TableColumn cur) {
    // A null column yields skip() instead of an argument.
    if (cur == null) return skip();
    RoutineArgument res = getStorageToFill();

    res.routine.specificName = res.routine.name = cur.table.name;
    res.routine.pkg = null;
    res.name = cur.name;
    // Only the exact name "Return Type" becomes RETURN; every other column, including differently
    // cased variants, is IN.
    if("Return Type".equals(res.name)) {
      res.direction = DasArgument.Direction.RETURN;
    } else {
      res.direction = DasArgument.Direction.IN;
    }
    res.def = cur.def;
    res.comment = cur.comment;
    res.length = cur.length;
    res.nullable = cur.nullable;
    res.position = cur.position;
    res.scale = cur.scale;
    res.type = cur.type;
    res.typeName = cur.typeName;
    res.typeSuffix = cur.typeSuffix;
    return res;
  }
}
