/*
 * Collects database/schema name pairs that should be added to or removed from an introspection
 * scope and applies them to a TreePattern. Pairs live in insertion-ordered sets, where a null
 * database acts as a wildcard and a null schema refers to the database itself.
 * updateVisibleNamespaces walks the model's namespaces, turns each one matching a pair into a path
 * pattern, and returns the scope with removals subtracted before additions are united in.
 * isRemoved tests one namespace against the removal set. The private helpers apply the same pairs
 * to a database-to-schemas multimap keyed by "*" for any database, or record which model names a
 * pair matched.
 */
package com.intellij.database.util;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicMultiDatabaseRoot;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.basic.BasicRoot;
import com.intellij.database.model.basic.BasicSchema;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.database.util.TreePatternUtils.create;
import static com.intellij.database.util.TreePatternUtils.minus;
import static com.intellij.database.util.TreePatternUtils.nameOf;
import static com.intellij.database.util.TreePatternUtils.union;

public class IntrospectionScopeUpdater {
  private final Set<Pair<ObjectName, ObjectName>> mySchemasToRemove = new LinkedHashSet<>();
  private final Set<Pair<ObjectName, ObjectName>> mySchemasToAdd = new LinkedHashSet<>();

  public IntrospectionScopeUpdater addAll(IntrospectionScopeUpdater other) {
    mySchemasToRemove.addAll(other.mySchemasToRemove);
    mySchemasToAdd.addAll(other.mySchemasToAdd);
    return this;
  }

  public IntrospectionScopeUpdater toRemove(@Nullable ObjectName db, @Nullable ObjectName sc) {
    // A pair with both parts null is dropped, so the sets never hold (null, null).
    if (db != null || sc != null) mySchemasToRemove.add(Pair.create(db, sc));
    return this;
  }

  public IntrospectionScopeUpdater toAdd(@Nullable ObjectName db, @Nullable ObjectName sc) {
    if (db != null || sc != null) mySchemasToAdd.add(Pair.create(db, sc));
    return this;
  }

  public @NotNull TreePattern updateVisibleNamespaces(@NotNull TreePattern introspectionScope,
                                                      @NotNull BasicModel model) {
    // With nothing pending, the same scope instance comes back without traversing the model.
    if (mySchemasToRemove.isEmpty() && mySchemasToAdd.isEmpty()) return introspectionScope;
    // descend only through roots and namespaces
    JBIterable<BasicNamespace> namespaces = model.traverser(true)
      .expand(o -> o instanceof BasicRoot || o instanceof BasicNamespace)
      .filter(BasicNamespace.class);
    // Every namespace matching any pending pair contributes its own path pattern, and these are
    // united into one pattern.
    TreePattern toAdd = union(namespaces.filter(n -> isIn(mySchemasToAdd, n)).transform(n -> create(BasicPaths.of(n))));
    TreePattern toRemove = union(namespaces.filter(n -> isIn(mySchemasToRemove, n)).transform(n -> create(BasicPaths.of(n))));
    // Removal is applied before addition, so a namespace that appears in both sets ends up
    // visible.
    return toAdd.isEmpty() && toRemove.isEmpty() ? introspectionScope : union(minus(introspectionScope, toRemove), toAdd);
  }

  private static boolean isIn(@NotNull Set<Pair<ObjectName, ObjectName>> set, @NotNull BasicNamespace n) {
    BasicDatabase db = n.getDatabase();
    // A database node gets a null schema name, so it is compared against pairs as (database, null)
    // rather than by its own name as a schema.
    ObjectName scName = db == n ? null : nameOf(n);
    ObjectName dbName = nameOf(db);
    // Casing comes from the namespace's own kind, so a database and a schema may be compared under
    // different case rules.
    return ContainerUtil.find(set, p -> matches(dbName, scName, p, n.getCasing(n.getKind(), n))) != null;
  }

  /**
   * Does the same as addAll, but in the opposite order of sets and without returning this.
   */
  public void merge(@NotNull IntrospectionScopeUpdater updater) {
    mySchemasToAdd.addAll(updater.mySchemasToAdd);
    mySchemasToRemove.addAll(updater.mySchemasToRemove);
  }

  public boolean isRemoved(BasicNamespace nsp) {
    ObjectName scName, dbName;
    Casing casing = nsp.getCasing(nsp.getKind(), nsp);
    if (nsp instanceof BasicSchema) {
      BasicDatabase db = nsp.getDatabase();
      // A schema with no owning database is never reported as removed.
      if (db == null) return false;
      dbName = ObjectName.create(db.getName(), DbSqlUtil.isQuoted(db));
      scName = ObjectName.create(nsp.getName(), DbSqlUtil.isQuoted(nsp));
    }
    else if (nsp instanceof BasicDatabase) {
      dbName = ObjectName.create(nsp.getName(), DbSqlUtil.isQuoted(nsp));
      scName = null;
    }
    else return false;

    for (Pair<ObjectName, ObjectName> pair : mySchemasToRemove) {
      // A null database in the pair matches every database name.
      if (pair.first != null && !pair.first.equals(dbName, casing)) continue;
      // A pair with a null schema marks only the database node itself; for a schema, scName is
      // non-null, so neither this check nor the next one fires.
      if (pair.second == null && scName == null) return true;
      if (pair.second != null && scName != null && pair.second.equals(scName, casing)) return true;
    }
    return false;
  }

  private static void processAdd(MultiMap<String, String> map, Set<Pair<ObjectName, ObjectName>> toAdd) {
    for (Pair<ObjectName, ObjectName> p : toAdd) {
      if (p.first != null) {
        // The "*" key holds schemas added for any database; if it already holds "*", every schema
        // is covered, so database-specific entries are skipped.
        Collection<String> all = map.get("*");
        if (all.contains("*")) continue;
        if (p.second != null && all.contains(p.second.name)) continue;
      }
      // A database entry is created even when the schema is null. For example, (db1, null) leaves
      // key db1 with an empty schema collection.
      Collection<String> schemas = map.getModifiable(p.first == null ? "*" : p.first.name);
      if (p.second != null) {
        schemas.add(p.second.name);
      }
    }
  }

  private static void processRemove(MultiMap<String, String> map, Set<Pair<ObjectName, ObjectName>> toRemove) {
    for (Pair<ObjectName, ObjectName> p : toRemove) {
      // A null schema drops the whole entry: (null, null) removes "*", and (db1, null) removes
      // every key equal to db1 ignoring case.
      if (p.second == null) {
        if (p.first == null)
          map.remove("*");
        else
          map.entrySet().removeIf(e -> e.getKey().equalsIgnoreCase(p.first.name));
        continue;
      }
      if (p.first == null) {
        Collection<String> schs = map.get("*");
        if (schs.isEmpty()) continue;
        // Schema names are compared here ignoring case, not with the model's Casing.
        schs.removeIf(s -> s.equalsIgnoreCase(p.second.name));
      }
      else {
        for (Map.Entry<String, Collection<String>> e : map.entrySet()) {
          if (!e.getKey().equalsIgnoreCase(p.first.name)) continue;
          e.getValue().removeIf(s -> s.equalsIgnoreCase(p.second.name));
        }
      }
    }
  }

  private static void processSchemas(@NotNull BasicDatabase root, @Nullable ObjectName db,
                                     @NotNull Set<Pair<ObjectName, ObjectName>> toCheck,
                                     @NotNull Map<Pair<ObjectName, ObjectName>, Pair<ObjectName, ObjectName>> matches) {
    for (BasicSchema sc : root.getSchemas()) {
      // Schema names are wrapped as quoted ObjectNames, and casing comes from the database for the
      // SCHEMA kind.
      processSchema(db, ObjectName.quoted(sc.getName()), toCheck, matches, root.getCasing(ObjectKind.SCHEMA, sc));
    }
  }

  private static void processSchema(@Nullable ObjectName db, @Nullable ObjectName sc,
                                    @NotNull Set<Pair<ObjectName, ObjectName>> toCheck,
                                    @NotNull Map<Pair<ObjectName, ObjectName>, Pair<ObjectName, ObjectName>> matches,
                                    @NotNull Casing casing) {
    // Each pair leaves toCheck on its first match and records the names it matched, so a pair is
    // never matched again by a later schema or database.
    toCheck.removeIf(p -> {
      boolean res = matches(db, sc, p, casing);
      if (res) {
        matches.put(p, Pair.create(db, sc));
      }
      return res;
    });
  }

  private static boolean matches(@Nullable ObjectName db,
                                 @Nullable ObjectName sc,
                                 @NotNull Pair<ObjectName, ObjectName> p,
                                 @NotNull Casing casing) {
    // A null db on either side acts as a wildcard and accepts any database name on the other.
    boolean dbEq = db == null || p.first == null || ObjectName.equals(p.first, db, casing);
    // The schema parts must be equal under the given casing.
    return dbEq && ObjectName.equals(p.second, sc, casing);
  }

  private static void processDatabases(@NotNull BasicMultiDatabaseRoot root,
                                       @NotNull Set<Pair<ObjectName, ObjectName>> toCheck,
                                       @NotNull Map<Pair<ObjectName, ObjectName>, Pair<ObjectName, ObjectName>> matches) {
    for (BasicDatabase db : root.getDatabases()) {
      ObjectName dbName = ObjectName.quoted(db.getName());
      // The database is checked as (db, null) before its schemas, so a pair with a null schema is
      // consumed at the database level.
      processSchema(dbName, null, toCheck, matches, root.getCasing(ObjectKind.DATABASE, db));
      processSchemas(db, dbName, toCheck, matches);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    IntrospectionScopeUpdater updater = (IntrospectionScopeUpdater)o;

    // Equality compares both sets as sets, so two updaters holding the same pairs in a different
    // insertion order are equal.
    if (!mySchemasToRemove.equals(updater.mySchemasToRemove)) return false;
    if (!mySchemasToAdd.equals(updater.mySchemasToAdd)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = mySchemasToRemove.hashCode();
    result = 31 * result + mySchemasToAdd.hashCode();
    return result;
  }
}
