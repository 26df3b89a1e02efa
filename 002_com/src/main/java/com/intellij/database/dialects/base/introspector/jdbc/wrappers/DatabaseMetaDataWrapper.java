/*
 * Wraps JDBC DatabaseMetaData. getTables and getColumns copy each result row into plain Table and
 * TableColumn objects. Schema and table names are escaped first, so the driver treats them
 * literally rather than as patterns. For Sybase, routines and their arguments come from those same
 * table and column lists, which are handed to iterators that build Routine and RoutineArgument
 * rows.
 */
package com.intellij.database.dialects.base.introspector.jdbc.wrappers;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasRoutine;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads a driver's metadata into plain rows; Sybase reports its routines as tables and their arguments as columns. */
public class DatabaseMetaDataWrapper {
  private final DatabaseMetaData myMetaData;

  public DatabaseMetaDataWrapper(@NotNull DatabaseMetaData metaData) {
    myMetaData = metaData;
  }

  public @NotNull List<Table> getTables(@NotNull Schema schema, @Nullable String[] types) throws SQLException {
    List<Table> result = new ArrayList<>();
    // Null catalog and every table name; null types means all table types. The result set is
    // closed when the block ends, also on failure.
    try (ResultSet rs = myMetaData.getTables(null, escapePattern(schema.name), "%", types)) {
      while (rs.next()) {
        Table t = new Table();
        t.name = rs.getString("TABLE_NAME");
        t.type = rs.getString("TABLE_TYPE");
        t.comment = rs.getString("REMARKS");
        result.add(t);
      }
    }
    return result;
  }

  public @NotNull List<TableColumn> getColumns(@NotNull Schema schema, @NotNull Table table) throws SQLException {
    List<TableColumn> result = new ArrayList<>();
    // The table name is escaped too; otherwise a name like my_tab would also match myXtab.
    try (ResultSet rs = myMetaData.getColumns(null, escapePattern(schema.name), escapePattern(table.name), "%")) {
      while (rs.next()) {
        TableColumn c = new TableColumn();
        c.table = table;
        c.name = rs.getString("COLUMN_NAME");
        c.type = rs.getInt("DATA_TYPE");
        c.typeName = rs.getString("TYPE_NAME");
        // getInt gives 0 when the column is SQL NULL, so an unknown size or scale reads as 0.
        c.length = rs.getInt("COLUMN_SIZE");
        c.scale = rs.getInt("DECIMAL_DIGITS");
        // Both columnNullable and columnNullableUnknown count as nullable.
        c.nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
        c.comment = rs.getString("REMARKS");
        c.def = rs.getString("COLUMN_DEF");
        c.position = rs.getShort("ORDINAL_POSITION");
        result.add(c);
      }
    }
    return result;
  }

  /**
   * Escapes the escape string first and the wildcards after, so the escapes added for _ and % are
   * not doubled. With escape \, the name a_b% becomes a\_b\%. Without an escape string the name is
   * returned as is.
   */
  private @Nullable String escapePattern(@Nullable String name) throws SQLException {
    String esc = myMetaData.getSearchStringEscape();
    if (name == null || esc == null || esc.isEmpty()) return name;
    return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
  }

  /** The routines of a Sybase schema, from the tables its driver reports for them. */
  public @NotNull ClosableIt<Routine> getSybaseRoutines(@NotNull Schema schema, @Nullable String[] types) throws SQLException {
    // All tables are read into a list before the iterator is made, so the metadata result set is
    // already closed when the iterator is handed out.
    return new SybaseRoutineIt(schema, getTables(schema, types).iterator());
  }

  /** The arguments of a Sybase routine, from the columns its driver reports for the routine's table. */
  public @NotNull ClosableIt<RoutineArgument> getSybaseRoutineArguments(@NotNull Schema schema, @NotNull Table routineTable) throws SQLException {
    return new SybaseRoutineArgumentIt(schema, getColumns(schema, routineTable).iterator());
  }

  public static class Schema {
    public final String name;

    public Schema(String name) {
      this.name = name;
    }
  }

  public static class Table {
    public String name;
    public String type;
    public String comment;
  }

  /** A value's type as the driver reports it. */
  public static class TypedRow {
    public String name;
    public String def;
    public String comment;
    public int length;
    public boolean nullable;
    public short position;
    public int scale;
    public int type;
    public String typeName;
    public String typeSuffix;
  }

  /**
   * Points back at the table the column was read for.
   */
  public static class TableColumn extends TypedRow {
    public Table table;
  }

  public static class Routine {
    public final Schema schema;
    public String pkg;
    public String name;
    public String specificName;
    public DasRoutine.Kind kind;
    public String comment;

    public Routine(Schema schema, String pkg, String name) {
      this.schema = schema;
      this.pkg = pkg;
      this.name = name;
    }
  }

  public static class RoutineArgument extends TypedRow {
    public final Routine routine;
    public DasArgument.Direction direction;

    public RoutineArgument(Routine routine) {
      this.routine = routine;
    }
  }
}
