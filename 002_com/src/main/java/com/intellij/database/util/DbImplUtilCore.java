/*
 * Static helpers for the database tooling. They classify object kinds and resolve a DbElement,
 * DasObject, PSI element or driver to its Dbms, dialect, meta model, casing provider or data
 * source. They also find the namespace that a search path or schema switch should target, and turn
 * the user's object-filter text into name predicates. Further helpers guess a JDBC driver from a
 * connection config, run queries through SmartStatementFactoryService and fold their results into
 * strings, maps or counts, read and write VFS attributes, and build DdlBuilder instances and
 * routine headers. Most lookups first unwrap DbElement or DbDataSource wrappers down to their
 * delegate. The outer class holds no instance state, and its only non-final static fields are the
 * four page-size defaults.
 */
package com.intellij.database.util;

import com.google.common.collect.Sets;
import com.intellij.database.DatabaseBundle;
import com.intellij.database.DatabaseDataKeysCore;
import com.intellij.database.Dbms;
import com.intellij.database.DbmsExtension;
import com.intellij.database.console.ExecutionEnvironmentHelper;
import com.intellij.database.console.JdbcEngineUtils;
import com.intellij.database.dataSource.DataSourceSchemaMapping;
import com.intellij.database.dataSource.DatabaseConnectionCore;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.dataSource.DatabaseDriverManager;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.SchemaControl;
import com.intellij.database.dataSource.connection.statements.SmartStatementFactoryService;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dataSource.srcStorage.DbSrcModelStorageCore;
import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.JdbcColumnDescriptor;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.dialects.DatabaseDialects;
import com.intellij.database.extractors.FormatterCreator;
import com.intellij.database.extractors.ImageInfo;
import com.intellij.database.extractors.TextInfo;
import com.intellij.database.model.BaseModel;
import com.intellij.database.model.CasingProvider;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasIndex;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTypedObject;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ModelFacade;
import com.intellij.database.model.ModelHelper;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.database.model.RawDataSource;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicMixinElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModForeignKey;
import com.intellij.database.model.basic.BasicModMixinElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.basic.BasicObjectNode;
import com.intellij.database.model.basic.BasicTableOrView;
import com.intellij.database.model.families.ModFamily;
import com.intellij.database.model.meta.BasicMetaField;
import com.intellij.database.model.meta.BasicMetaModel;
import com.intellij.database.model.meta.BasicMetaObject;
import com.intellij.database.model.properties.CascadeRule;
import com.intellij.database.model.properties.references.BasicNameReference;
import com.intellij.database.psi.DataSourceManager;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPresentationCore;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.JdbcInjection;
import com.intellij.database.remote.jdbc.RemoteClob;
import com.intellij.database.remote.jdbc.RemoteCloseable;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.RemoteResultSetMetaData;
import com.intellij.database.remote.jdbc.helpers.JdbcHelper;
import com.intellij.database.remote.jdbc.helpers.JdbcNativeUtil;
import com.intellij.database.remote.jdbc.impl.BitString;
import com.intellij.database.run.ReservedCellValue;
import com.intellij.database.run.ui.grid.editors.FormatsCache;
import com.intellij.database.script.generator.NamingService;
import com.intellij.database.script.generator.NamingServices;
import com.intellij.database.script.generator.dml.DmlHelper;
import com.intellij.database.settings.DatabaseSettings;
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.database.view.structure.DvFamilyId;
import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.AttributeInputStream;
import com.intellij.openapi.vfs.newvfs.AttributeOutputStream;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.database.SqlDataSource;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;
import com.intellij.util.containers.TreeTraversal;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static com.intellij.database.model.ObjectKind.*;

public class DbImplUtilCore {

  /**
   * Collects the first column of every remaining row as a string, in row order. The loop only
   * advances the cursor and never closes the result set, so the caller keeps ownership of it.
   */
  public static final ThrowableConvertor<RemoteResultSet, List<String>, Exception> RS_AS_STRING_LIST = rs -> {
    ArrayList<String> res = new ArrayList<>();
    while (rs.next()) {
      res.add(rs.getString(1));
    }
    return res;
  };

  /**
   * Name of the standard JVM networking system property that makes Java prefer the IPv4 stack.
   */
  public static final String PREFER_IPV4 = "java.net.preferIPv4Stack";

  /**
   * Extension point keyed by Dbms. getJdbcHelper resolves every per-dbms JDBC helper through it,
   * so zoned-time checks, SQL regex escaping and string-literal decoration all depend on what is
   * registered here.
   */
  public static final DbmsExtension<JdbcHelper> JDBC_HELPER_EP = new DbmsExtension<>("com.intellij.database.jdbcHelper");

  /**
   * Sentinel that getPageSize returns when page limiting is switched off. Callers must test for it
   * before using the value as a row count.
   */
  public static final int UNLIMITED_PAGE_SIZE = -1;
  /**
   * PropertiesComponent key that getDefaultPageSize reads when dbms.isMongo() holds. When the key
   * is absent, DEFAULT_PAGE_SIZE_MONGO (20) is used instead.
   */
  public static String DEFAULT_PAGE_SIZE_MONGO_PROP = "database.mongodb.page.size";
  public static int DEFAULT_PAGE_SIZE_MONGO = 20;
  /**
   * PropertiesComponent key that isLimitDefaultPageSize reads for the isMongo() case. It falls
   * back to DEFAULT_LIMIT_PAGE_SIZE_MONGO, which is true, so limiting is on by default.
   */
  public static String DEFAULT_LIMIT_PAGE_SIZE_MONGO_PROP = "database.mongodb.page.size.limit";
  public static boolean DEFAULT_LIMIT_PAGE_SIZE_MONGO = true;

  public static final Set<ObjectKind> SCHEMA_KINDS = Set.of(SCHEMA, EXTERNAL_SCHEMA);
  /**
   * Guava's Sets.union gives an unmodifiable view, so isNamespace accepts exactly DATABASE, SCHEMA
   * and EXTERNAL_SCHEMA.
   */
  public static final Set<ObjectKind> NAMESPACE_KINDS = Sets.union(Set.of(DATABASE), SCHEMA_KINDS);

  /**
   * Maps the prefix before ':' in object-filter text to the kind it restricts. For example,
   * "view:tmp_.*" applies only to VIEW objects. buildObjectFilter treats a prefix missing from
   * this map as part of the pattern itself.
   */
  public static final Map<String, ObjectKind> FILTER_BY_NAME = ImmutableMap
    .<String, ObjectKind>put("table", TABLE)
    .put("vtable", VIRTUAL_TABLE)
    .put("ftable", FOREIGN_TABLE)
    .put("view", VIEW)
    .put("mview", MAT_VIEW)
    .put("routine", ROUTINE)
    .put("aggregate", AGGREGATE)
    .put("package", PACKAGE)
    .put("sequence", SEQUENCE)
    .put("synonym", SYNONYM)
    .put("operator", OPERATOR)
    .put("collation", COLLATION)
    .put("role", ROLE)
    .put("user", USER)
    .put("fdw", FOREIGN_DATA_WRAPPER)
    .put("event", SCHEDULED_EVENT)
    .build();

  protected static final Logger LOG = Logger.getInstance(DbImplUtilCore.class);

  /**
   * Protected, so the class cannot be instantiated directly but can be subclassed to add more
   * static helpers.
   */
  protected DbImplUtilCore() {
  }

  public static boolean isNamespace(@NotNull ObjectKind kind) {
    return NAMESPACE_KINDS.contains(kind);
  }

  public static boolean isSchema(@NotNull DasObject object) {
    return isSchema(object.getKind());
  }

  public static boolean isSchema(@NotNull ObjectKind kind) {
    return SCHEMA_KINDS.contains(kind);
  }

  /**
   * True only for the four user-defined type kinds listed. A null kind simply compares unequal to
   * each of them.
   */
  public static boolean isTypeKind(@Nullable ObjectKind kind) {
    return kind == OBJECT_TYPE  ||
           kind == COLLECTION_TYPE ||
           kind == ALIAS_TYPE ||
           kind == TABLE_TYPE;
  }

  /**
   * A null table is not a data table. Otherwise the decision is made on its kind alone.
   */
  public static boolean isDataTable(@Nullable DasTable info) {
    if (info == null) return false;
    return isDataTable(info.getKind());
  }

  /**
   * Accepts the table and view kinds, the fake kind used by the virtual-view family, and the
   * collection-like kinds such as STRING, LIST, SET and HASH_TABLE. A null kind matches none of
   * these constants and gives false.
   */
  public static boolean isDataTable(@Nullable ObjectKind kind) {
    return ArrayUtil.contains(kind, TABLE, FOREIGN_TABLE, VIRTUAL_TABLE,
                              VIEW, MAT_VIEW, DvFamilyId.VIRTUAL_VIEW.getFakeKind(),
                              STRING, LIST, SET, SORTED_SET, HASH_TABLE, STREAM, COLLECTION);
  }

  @NotNull
  public static BasicMetaModel<?> getMetaModel(@NotNull Dbms dbms) {
    return ModelFacade.forDbms(dbms).getMetaModel();
  }

  @Nullable
  public static BasicMetaObject<?> getMetaObject(@Nullable DasObject object) {
    // Unwraps any DbElement delegate chain before casting. The result is null when the input is
    // null or its innermost object is not a BasicObjectNode.
    BasicObjectNode unw = ObjectUtils.tryCast(unwrap(object), BasicObjectNode.class);
    return unw == null ? null : unw.getMetaObject();
  }

  @Nullable
  public static DasNamespace getSearchPathObject(@NotNull DatabaseDialectEx dialect, @Nullable DasObject dasObject) {
    // When isSqlite() holds, the schema ancestor is used directly and the dialect's search-path
    // kind is never consulted.
    if (dialect.getDbms().isSqlite()) {
      return ObjectUtils.tryCast(DasUtil.getSchemaObject(dasObject), DasNamespace.class);
    }

    ObjectKind kind = dialect.getSearchPathObjectKind();
    // Takes only the first path of kinds from the search-path kind up to the root. When the meta
    // model knows no path, the next line falls back to a list holding just that kind.
    List<ObjectKind> path = kind == null ? null : getMetaModel(dialect.getDbms()).getPathsToRoot(kind).first();
    List<ObjectKind> pathsToRoot = path == null ? Collections.singletonList(kind) : path;
    // Walks the parents from the object upward and returns the nearest namespace whose kind lies
    // on that path. For example, if the path holds SCHEMA and DATABASE, a table inside a schema
    // resolves to the schema, while an object sitting directly under a database resolves to the
    // database. A dialect without a search-path kind always yields null.
    return kind == null ? null : DasUtil.dasParents(dasObject)
      .filter(DasNamespace.class)
      .find(namespace -> pathsToRoot.contains(namespace.getKind()));
  }

  @Nullable
  public static SearchPath getSearchPath(@NotNull DbDataSource dataSource, @Nullable DasObject dasObject) {
    DatabaseDialectEx dialect = getDatabaseDialect(dataSource);
    DasNamespace namespace = getSearchPathObject(dialect, dasObject);
    return ObjectPaths.searchPathOf(namespace);
  }

  @Nullable
  public static DbDataSource getDbDataSource(@NotNull Project project, @NotNull DasDataSource database) {
    // Returns the argument unchanged when it already is a DbDataSource. Otherwise it looks up the
    // PSI data source by unique id in this project, which gives null when none matches.
    return database instanceof DbDataSource ? (DbDataSource)database :
           DbPsiFacade.getInstance(project).findDataSource(database.getUniqueId());
  }

  /**
   * Maps the five known foreign-key actions one to one. Any other value, including null, falls
   * through to no_action.
   */
  public static CascadeRule asCascadeRule(DasForeignKey.RuleAction ac) {
    if (ac == DasForeignKey.RuleAction.CASCADE) return CascadeRule.cascade;
    if (ac == DasForeignKey.RuleAction.NO_ACTION) return CascadeRule.no_action;
    if (ac == DasForeignKey.RuleAction.RESTRICT) return CascadeRule.restrict;
    if (ac == DasForeignKey.RuleAction.SET_DEFAULT) return CascadeRule.set_default;
    if (ac == DasForeignKey.RuleAction.SET_NULL) return CascadeRule.set_null;
    return CascadeRule.no_action;
  }

  @Nullable
  public static Object prepareValue(@NotNull Dbms family,
                                    @Nullable Object value,
                                    @NotNull FormatsCache formatsCache,
                                    @NotNull FormatterCreator formatterCreator) {
    // Converts a grid cell value into what a JDBC statement receives. Null and
    // ReservedCellValue.NULL both become SQL null, and an injectable supplies its own injection
    // for this dbms. Image, text and bit-string values send their raw bytes, and plain dates go
    // through prepareDate. The injectable check comes first, so it wins over every later
    // instanceof test.
    return value == null || value == ReservedCellValue.NULL ? null :
           value instanceof JdbcInjectable ? (((JdbcInjectable)value).injection(family, formatsCache, formatterCreator)) :
           value instanceof ImageInfo ? ((ImageInfo)value).bytes :
           value instanceof TextInfo ? ((TextInfo)value).bytes :
           value instanceof BitString ? ((BitString)value).getBytes() :
           value instanceof Date ? prepareDate((Date)value) :
           value;
  }

  @NotNull
  private static Object prepareDate(@NotNull Date value) {
    // Timestamp and Time both extend java.util.Date, so they must be let through here untouched.
    // Only a plain Date is narrowed to an SQL DATE injection, which would otherwise drop their
    // time parts.
    return value instanceof Timestamp || value instanceof Time ? value :
           new JdbcInjection.DateInjection(JdbcNativeUtil.createSqlDate(value));
  }

  public static <T extends BasicModElement> ModFamily<T> familyOf(@Nullable BasicModElement element, @NotNull ObjectKind kind) {
    // A non-null element must be a BasicModMixinElement, because it is cast before familyOf runs.
    // The family is returned under the caller's chosen element type with no runtime check.
    ModFamily<?> res = element == null ? null : ((BasicModMixinElement)element).familyOf(kind);
    //noinspection unchecked
    return res != null ? (ModFamily<T>)res : null;
  }

  public static boolean isSchemaDbMode(BasicModModel model, Dbms family) {
    // True only when the model root has no DATABASE family and the dbms satisfies isMysql(),
    // meaning schemas act as the top-level namespaces.
    return model.getRoot().familyOf(DATABASE) == null && family.isMysql();
  }

  /**
   * Links a foreign key to a key on its referenced table whose column-name list equals refColNames
   * exactly. List.equals is order-sensitive, so [id, tenant] does not match a key on [tenant, id].
   * The first match wins and returns at once.
   */
  public static void resolveKey(@NotNull BasicModForeignKey fkey, @NotNull List<String> refColNames) {
    if (!refColNames.isEmpty()) {
      BasicTableOrView table = fkey.getRefTable();
      if (table != null) {
        for (BasicKey key : JBIterable.from(table.familyOf(KEY)).filter(BasicKey.class)) {
          if (refColNames.equals(key.getColNames())) {
            fkey.setRefKeyRef(BasicNameReference.create(key));
            return;
          }
        }
      }
    }
    // When no key matched, the reference is cleared, but only if the meta object has a concrete
    // REF_COL_NAMES field. With an abstract or missing field the old reference stays in place.
    BasicMetaField<?> colsField = fkey.getMetaObject().getField(BasicModForeignKey.REF_COL_NAMES);
    if (colsField != null && !colsField.isAbstract()) {
      fkey.setRefKeyRef(null);
    }
  }

  public static DasNamespace getSearchPathObjectForSwitch(@NotNull DbDataSource dataSource, @Nullable DasObject dasObject) {
    // Resolves the local data source and its dialect from the PSI data source, then delegates to
    // the three-argument form.
    return getSearchPathObjectForSwitch(DbImplUtilCore.getMaybeLocalDataSource(dataSource), getDatabaseDialect(dataSource), dasObject);
  }

  public static DasNamespace getSearchPathObjectForSwitch(@NotNull DasDataSource dataSource, @Nullable DasObject dasObject) {
    // Same as the DbDataSource overload, but here the dialect comes from the data source's Dbms.
    return getSearchPathObjectForSwitch(DbImplUtilCore.getMaybeLocalDataSource(dataSource),
                                        getDatabaseDialect(dataSource.getDbms()),
                                        dasObject);
  }

  public static DasNamespace getSearchPathObjectForSwitch(@Nullable LocalDataSource dataSource,
                                                          @NotNull DatabaseDialectEx dialect,
                                                          @Nullable DasObject dasObject) {
    if (dasObject == null) return null;
    // A missing local data source is handled as if its schema control were AUTOMATIC.
    SchemaControl control = dataSource == null ? SchemaControl.AUTOMATIC : dataSource.getSchemaControl();
    // Under any non-automatic schema control, only the isPostgres() dbms gets a switch target, and
    // that target is raised to database level. A DATABASE object is returned itself, and a SCHEMA
    // search-path object is replaced by its parent. Any other search-path object is returned as
    // found.
    if (control != SchemaControl.AUTOMATIC) {
      if (!dialect.getDbms().isPostgres()) return null;
      DasNamespace object = getSearchPathObject(dialect, dasObject);
      if (dasObject.getKind() == DATABASE) {
        return ObjectUtils.tryCast(dasObject, DasNamespace.class);
      }
      else if (object != null && object.getKind() == SCHEMA) {
        return ObjectUtils.tryCast(object.getDasParent(), DasNamespace.class);
      }
      return object;
    }
    return getSearchPathObject(dialect, dasObject);
  }

  public static DasNamespace getSearchPathObjectForSwitch(@Nullable DbElement element) {
    // Uses the element's own data source for both the schema-control setting and the dialect.
    return element == null ? null : getSearchPathObjectForSwitch(element.getDataSource(), element);
  }

  @Nullable
  public static ObjectPath getSearchPathObject(@NotNull Dbms dbms, @Nullable ObjectPath objectPath) {
    if (objectPath == null) return null;
    if (dbms.isSqlite()) {
      return objectPath.findParent(SCHEMA, false);
    }
    ObjectKind kind = getDatabaseDialect(dbms).getSearchPathObjectKind();
    List<ObjectKind> path = kind == null ? null : getMetaModel(dbms).getPathsToRoot(kind).first();
    final List<ObjectKind> pathsToRoot = path == null ? Collections.singletonList(kind) : path;
    return kind == null ? null : JBIterable.generate(objectPath, p -> p.parent)
      .find(p -> pathsToRoot.contains(p.kind));
  }

  @Nullable
  public static DasNamespace getSearchPathObject(@Nullable DbElement element) {
    return element == null ? null : getSearchPathObject(getDatabaseDialect(element), element);
  }

  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@NotNull DbElement element) {
    return element.getDataSource().getDatabaseDialect();
  }

  @NotNull
  public static Dbms getDbms(@Nullable DasObject obj) {
    // PSI objects are routed to the PSI overload. Model elements read the dbms from their meta
    // object, and anything else, including null, is UNKNOWN.
    if (obj instanceof PsiElement) {
      return getDbms((PsiElement)obj);
    }
    else if (obj instanceof BasicElement) {
      return ((BasicElement)obj).getMetaObject().getDbms();
    }

    return Dbms.UNKNOWN;
  }

  @NotNull
  public static Dbms getDbms(@Nullable PsiElement e) {
    // DbElements take the dbms of their data source. Any other PSI element uses its SQL dialect,
    // and UNKNOWN is returned when it has none.
    if (e instanceof DbElement) return getDbms((DbElement)e);

    SqlLanguageDialect dialect = DbSqlUtilCore.getSqlDialect(e);
    return dialect == null ? Dbms.UNKNOWN : dialect.getDbms();
  }

  @NotNull
  public static Dbms getDbms(@Nullable DbElement element) {
    return element == null ? Dbms.UNKNOWN : element.getDataSource().getDbms();
  }

  /**
   * Returns a condition that always passes namespaces, so that name patterns never hide the
   * containers of matching objects. The result is null, meaning no filtering, when there is no
   * local data source or no pattern. It is also null when the pattern text fails to compile,
   * because the PatternSyntaxException is swallowed.
   */
  public static Condition<DasObject> buildFilter(DasDataSource ds) {
    LocalDataSource source = DbImplUtilCore.getMaybeLocalDataSource(ds);
    if (source != null) {
      try {
        Condition<DasObject> c = buildObjectFilter(source);
        if (c == null) {
          return null;
        }
        return o -> o instanceof DasNamespace || c.value(o);
      }
      catch (PatternSyntaxException ignored) {
      }
    }
    return null;
  }

  @Nullable
  public static Condition<DasObject> buildObjectFilter(@NotNull RawDataSource ds) throws PatternSyntaxException {
    // Only a LocalDataSource carries object-pattern text, so every other raw data source ends up
    // with no filter.
    String filterText = ds instanceof LocalDataSource ? ((LocalDataSource)ds).getObjectPattern() : null;
    return buildObjectFilter(filterText);
  }

  /**
   * Parses filter text made of parts joined by "||". Each part is "kind:pattern", "kind:-pattern"
   * to exclude, or a bare pattern that applies to every kind. For example,
   * "table:foo.*||table:-foo_tmp||bar" gives TABLE an include of "foo.*" and an exclude of
   * "foo_tmp", and gives NONE an include of "bar". Blank text returns null, and an invalid regex
   * throws PatternSyntaxException.
   */
  @Nullable
  public static Condition<DasObject> buildObjectFilter(@Nullable String filterText) throws PatternSyntaxException {
    if (StringUtil.isEmptyOrSpaces(filterText)) return null;

    Map<ObjectKind, Couple<StringBuilder>> builders = new HashMap<>();
    for (String s : StringUtil.split(filterText, "||")) {
      String part = s.trim();
      if (part.length() == 0) continue;

      int idx = part.indexOf(':');
      // When there is no colon, idx is -1, so this tests the first character. A part like "-tmp.*"
      // therefore becomes an exclusion of "tmp.*" under NONE.
      boolean exclude = idx + 1 < part.length() && part.charAt(idx + 1) == '-';

      String patternText = part.substring(idx + (exclude ? 2 : 1));
      ObjectKind kind;
      // With no usable colon, the kind is NONE and the pattern text computed above is kept.
      if (idx < 0 || idx == part.length() - 1) {
        kind = NONE;
      }
      else {
        String k = part.substring(0, idx);
        kind = ContainerUtil.getOrElse(FILTER_BY_NAME, k, NONE);
        // An unknown prefix such as "dbo:-x" is not a kind. The whole part, colon and dash
        // included, becomes an include pattern under NONE.
        if (kind == NONE) {
          exclude = false;
          patternText = part;
        }
      }

      Couple<StringBuilder> item = builders.get(kind);
      if (item == null) {
        builders.put(kind, item = Couple.of(new StringBuilder(), new StringBuilder()));
      }

      // Includes and excludes of the same kind each build up into one regex alternation. For
      // example, "a" and "b.*" become "a|b.*". Because makeCondition uses matches(), each
      // alternative must still cover the whole name.
      StringBuilder target = exclude ? item.second : item.first;
      if (target.length() != 0) target.append("|");
      target.append(patternText);
    }

    Map<ObjectKind, Condition<String>> map = new HashMap<>();
    for (Map.Entry<ObjectKind, Couple<StringBuilder>> entry : builders.entrySet()) {
      Couple<StringBuilder> v = entry.getValue();
      // A kind with no include patterns accepts every name, and a kind with no exclude patterns
      // rejects none. The final test is: matches the includes and does not match the excludes.
      map.put(entry.getKey(), Conditions.and(ObjectUtils.notNull(DbImplUtilCore.makeCondition(v.first),
                                                                 Conditions.alwaysTrue()),
                                             Conditions.not(ObjectUtils.notNull(DbImplUtilCore.makeCondition(v.second),
                                                                                Conditions.alwaysFalse()))));
    }
    Map.Entry<ObjectKind, Condition<String>> item = ContainerUtil.getFirstItem(map.entrySet());
    // When only bare patterns were given, the condition is applied straight to object names, with
    // no lookup by kind.
    if (map.size() == 1 && item != null && item.getKey() == NONE) {
      return Conditions.compose(DasUtil.TO_NAME, item.getValue());
    }
    // Otherwise the condition is chosen by the object's exact kind. A null object, or an object
    // whose kind has no entry, passes.
    return o -> {
      DasObject object = (DasObject)o;
      Condition<String> c = object == null ? null : map.get(object.getKind());
      return c == null || c.value(object.getName());
    };
  }

  /**
   * Null or empty regex text gives null, which callers read as "no condition". Matching is
   * case-insensitive and whole-string, so "foo" does not accept "foobar". A null name is accepted.
   */
  @Nullable
  public static Condition<String> makeCondition(CharSequence regex) {
    if (StringUtil.isEmpty(regex)) return null;
    final Pattern p = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    return s -> s == null || p.matcher(s).matches();
  }

  public static boolean isExpandable(@NotNull DasObject obj, @Nullable TreePattern scope) {
    DasObject unw = ObjectUtils.tryCast(unwrap(obj), DasObject.class);
    // An object that does not unwrap to a DasObject is always treated as expandable. Otherwise it
    // is expandable when it is a substituted namespace or when the introspection scope includes
    // it.
    return unw == null ||
           unw instanceof BasicNamespace && ((BasicNamespace)unw).isSubstituted() ||
           DataSourceSchemaMapping.isIntrospected(scope, unw);
  }

  @Contract("null -> null")
  public static Object unwrap(@Nullable DasObject object) {
    // Follows getDelegate while the value is still a DbElement and returns the first object that
    // is not one. For example, wrapper, then wrapper, then BasicTable returns the BasicTable. If
    // the chain ends in a null delegate, the original argument is returned instead.
    for (Object tmp = object; tmp != null; tmp = ((DbElement)tmp).getDelegate()) {
      if (!(tmp instanceof DbElement)) return tmp;
    }
    return object;
  }

  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@Nullable Dbms dbms) {
    // Null, UNKNOWN or an unregistered dbms all fall back to the generic dialect, so the result is
    // never null.
    return ObjectUtils.chooseNotNull(guessDatabaseDialect(dbms), DatabaseDialects.getGenericDialect());
  }

  @Nullable
  public static DatabaseDialectEx guessDatabaseDialect(@Nullable RawConnectionConfig connectionInfo) {
    Dbms dbms = guessDbms(connectionInfo);
    return guessDatabaseDialect(dbms);
  }

  @NotNull
  public static CasingProvider getCasingProvider(@Nullable DasObject obj) {
    // DbElement is tested before PsiElement, so wrappers take their casing from the underlying
    // model element rather than from the SQL dialect. A wrapper with no basic element ends at
    // NO_CASING_PROVIDER through the recursive call.
    if (obj instanceof DbElement) {
      return getCasingProvider(getMaybeBasicElement(obj));
    }
    else if (obj instanceof PsiElement) {
      return ObjectUtils.notNull(DbSqlUtilCore.getSqlDialect((PsiElement)obj), DasUtil.NO_CASING_PROVIDER);
    }
    else if (obj instanceof BasicElement) {
      return ObjectUtils.notNull(BasicMixinElement.getCasingProvider((BasicElement)obj), DasUtil.NO_CASING_PROVIDER);
    }
    return DasUtil.NO_CASING_PROVIDER;
  }

  @Nullable
  protected static DatabaseDialectEx guessDatabaseDialect(@Nullable Dbms dbms) {
    // Returns null for null or UNKNOWN without a lookup. findByDbms may also return null for a
    // dbms that has no registered dialect.
    return dbms == Dbms.UNKNOWN || dbms == null ? null : DatabaseDialects.findByDbms(dbms);
  }

  @Nullable
  public static DbDataSource getForcedDataSource(@Nullable PsiFile psiFile) {
    if (psiFile == null) return null;
    Project project = psiFile.getProject();
    VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();
    if (virtualFile instanceof VirtualFileWindow) {
      virtualFile = PsiUtilCore.getVirtualFile(InjectedLanguageManager.getInstance(project).getTopLevelFile(psiFile));
    }
    DbDataSource res = getForcedDataSource(project, virtualFile);
    if (res != null) return res;
    res = DatabaseDataKeysCore.DATA_SOURCE_KEY.get(psiFile);
    if (res == null) {
      // In unit-test mode, a missing PSI key falls back to the key on the virtual file. That value
      // is returned without the validity check.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return DatabaseDataKeysCore.DATA_SOURCE_KEY.get(virtualFile);
      }
    }
    return res != null && res.isValid() ? res : null;
  }

  @Nullable
  public static DbDataSource getForcedDataSource(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    if (virtualFile == null) return null;
    DbDataSource element = VirtualFileDataSourceProvider.findDataSource(project, virtualFile);
    return element != null && element.isValid() ? element : null;
  }

  public static void performSrcOperation(@Nullable Project project,
                                         @Nullable DasModel model,
                                         @NotNull ModalityState modality,
                                         boolean asyncRefresh,
                                         @NotNull Runnable runnable) {
    // Only a BasicModModel whose text storage is a DbSrcModelStorageCore needs a write session.
    // Every other model, including null, runs the runnable directly.
    BasicModModel basicModel = ObjectUtils.tryCast(model, BasicModModel.class);
    DbSrcModelStorageCore storage = basicModel == null ? null : ObjectUtils.tryCast(basicModel.getTextStorage(), DbSrcModelStorageCore.class);
    if (storage == null) {
      runnable.run();
    }
    else {
      // The GuardedRef from startWriteSession is closed by try-with-resources once the runnable
      // finishes, even if it throws, so the session never outlives the operation.
      try (@SuppressWarnings("unused") GuardedRef<?> ignored = storage.startWriteSession(project, basicModel, modality, asyncRefresh, true)) {
        runnable.run();
      }
    }
  }

  @Nullable
  public static String getCustomTypeShortDescription(@Nullable Object delegate) {
    if (delegate instanceof DasTypedObject) {
      DataType type = ((DasTypedObject)delegate).getDasType().toDataType();
      if (type == DataType.UNKNOWN) return null;
      return DbPresentationCore.arrow() + " " + type;
    }
    else if (delegate instanceof DasTable) {
      JBIterable<String> names = DasUtil.getColumns((DasTable)delegate).transform(DasUtil.TO_NAME);
      if (!names.isEmpty()) {
        return "(" + StringUtil.join(names, ", ") + ")";
      }
    }
    return null;
  }

  @NotNull
  public static Dbms guessDbms(@Nullable RawConnectionConfig connectionInfo) {
    return connectionInfo instanceof DasDataSource ? ((DasDataSource)connectionInfo).getDbms() : Dbms.forConnection(connectionInfo);
  }

  public static boolean isRoutine(@NotNull ObjectKind kind) {
    return kind == ROUTINE || kind == AGGREGATE;
  }

  public static int getPageSize(@Nullable Dbms dbms) {
    // Null is handled as UNKNOWN. When page limiting is on, the configured default size is
    // returned, for example 20 for isMongo() with no stored properties. When limiting is off,
    // UNLIMITED_PAGE_SIZE is returned.
    dbms = dbms == null ? Dbms.UNKNOWN : dbms;
    if (isLimitDefaultPageSize(dbms)) {
      return getDefaultPageSize(dbms);
    }
    return UNLIMITED_PAGE_SIZE;
  }

  public static int getDefaultPageSize(@NotNull Dbms dbms) {
    // The isMongo() dbms keeps its own size in PropertiesComponent. Every other dbms uses the
    // global DatabaseSettings page size.
    return dbms.isMongo() ? PropertiesComponent.getInstance().getInt(DEFAULT_PAGE_SIZE_MONGO_PROP, DEFAULT_PAGE_SIZE_MONGO)
                          : DatabaseSettings.getSettings().getPageSize();
  }

  public static boolean isLimitDefaultPageSize(@NotNull Dbms dbms) {
    return dbms.isMongo() ? PropertiesComponent.getInstance().getBoolean(DEFAULT_LIMIT_PAGE_SIZE_MONGO_PROP, DEFAULT_LIMIT_PAGE_SIZE_MONGO)
                          : DatabaseSettings.getSettings().isLimitPageSize();
  }

  @Nullable
  public static Project getAnyProject() {
    // Returns the first open project that is not the default project, or null when none is open.
    return ContainerUtil.find(ProjectManager.getInstance().getOpenProjects(), p -> !p.isDefault());
  }

  public static boolean isZonedTimeColumn(@NotNull ColumnDescriptor column, @NotNull Dbms dbms) {
    // Only the column's type name is given to the dbms-specific JDBC helper. The timestamp variant
    // below also passes the JDBC type code.
    return getJdbcHelper(dbms).isZonedTimeColumn(column.getTypeName());
  }

  public static boolean isZonedTimestampColumn(@NotNull ColumnDescriptor column, @NotNull Dbms dbms) {
    return getJdbcHelper(dbms).isZonedTimestampColumn(column.getTypeName(), column.getType());
  }

  /**
   * Swallows any Exception thrown by close. Errors are not caught and still propagate.
   */
  public static void closeSafe(@Nullable AutoCloseable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    }
    catch (Exception ignore) {
    }
  }

  @NotNull
  public static Dbms getDbms(@Nullable DatabaseDriver driver) {
    if (driver == null) {
      return Dbms.UNKNOWN;
    }
    if (driver.getForcedDbms() != null) {
      return driver.getForcedDbms();
    }
    if (driver.isPredefined()) {
      Dbms dbms = Dbms.fromString(driver.getId());
      // A predefined driver whose id maps to Dbms.DB2 can be refined by its SQL dialect, but only
      // to a dbms for which isDb2() also holds.
      if (dbms == Dbms.DB2) {
        String dialectId = driver.getSqlDialect();
        SqlLanguageDialect dialect = dialectId == null ? null : SqlDialects.findDialectById(dialectId);
        if (dialect != null && dialect.getDbms().isDb2()) {
          return dialect.getDbms();
        }
      }
      return dbms;
    }
    else {
      Dbms dbms = Dbms.fromString(driver.getDriverClass());
      // A custom driver whose class gives UNKNOWN, or that has no SQL dialect set, keeps the
      // class-based result.
      if (dbms == Dbms.UNKNOWN || driver.getSqlDialect() == null) {
        return dbms;
      }
      SqlLanguageDialect detectedDialect = DbSqlUtilCore.getSqlDialect(dbms);
      // When the class-based dbms only has the generic dialect, the configured dialect is ignored.
      if (SqlDialects.isGenericDialect(detectedDialect)) {
        return dbms;
      }
      SqlLanguageDialect dialect = SqlDialects.findDialectById(driver.getSqlDialect());
      // The configured dialect's dbms replaces the class-based one only when that dialect exists,
      // is not generic, and differs from the detected dialect. Dbms.DB2 is the exception: there a
      // matching dialect still switches to its dbms.
      return dialect == null ||
             SqlDialects.isGenericDialect(dialect) ||
             (dialect == detectedDialect && dbms != Dbms.DB2) ? dbms : dialect.getDbms();
    }
  }

  public static String concatStringResults(DatabaseConnectionCore connection,
                                           Dbms dbms,
                                           String query,
                                           int forcedColumn,
                                           ConcatenationProps props) throws SQLException {
    // Starts from an empty builder and trims the final text on both ends.
    return concatStringResults(connection, dbms, query, forcedColumn, new StringBuilder(), props).toString().trim();
  }

  public static StringBuilder concatStringResults(DatabaseConnectionCore connection,
                                                  Dbms dbms,
                                                  int forcedColumn,
                                                  String query,
                                                  StringBuilder sb,
                                                  ConcatenationProps props) throws SQLException {
    // Same as the next overload with forcedColumn placed before query. It appends to the caller's
    // builder without trimming.
    return concatStringResults(connection, dbms, query, forcedColumn, sb, props);
  }

  public static StringBuilder concatStringResults(DatabaseConnectionCore connection,
                                                  Dbms dbms,
                                                  String query,
                                                  int forcedColumn,
                                                  StringBuilder sb,
                                                  ConcatenationProps props) throws SQLException {
    // Runs the query in QUERY mode, and every result set it produces is appended to the same
    // builder. SQLException from execution propagates to the caller.
    SmartStatementFactoryService.getInstance().poweredBy(connection).simple().noisy()
      .execute(query, StandardExecutionMode.QUERY, StandardResultsProcessors.allResults(rs -> {
        concatStringResults(rs, dbms, forcedColumn, sb, props);
      }));
    return sb;
  }

  /**
   * Within one result set, rows are separated by rowSep and non-null values by colSep. A positive
   * forcedColumn reads only that 1-based column, otherwise all columns are read. Values that
   * extractString cannot turn into text are skipped, and no separator is added for them. For
   * example, rows ("a","b") and ("c",null) with LINES give "a b\nc".
   */
  private static void concatStringResults(RemoteResultSet rs,
                                          Dbms dbms,
                                          int forcedColumn,
                                          StringBuilder sb,
                                          ConcatenationProps props) throws Exception {
    GridColumn[] columns = JdbcEngineUtils.getColumnDescriptors(rs, dbms);
    int columnCount = columns.length;
    // start marks where this call began writing, so no row separator is placed before the first
    // row of this result set.
    int start = sb.length();
    while (rs.next()) {
      if (start != sb.length()) sb.append(props.rowSep);
      // rowStart stops a column separator from being placed before the first value written for a
      // row.
      int rowStart = sb.length();
      for (int i = forcedColumn > 0 ? forcedColumn : 1; i <= (forcedColumn > 0 ? forcedColumn : columnCount); i++) {
        CharSequence s = extractString(rs.getObject(i));
        if (s == null) continue;
        if (props.lTrim) s = StringUtil.trimLeading(s);
        if (props.rTrim) s = StringUtil.trimTrailing(s);
        if (rowStart != sb.length()) sb.append(props.colSep);
        sb.append(s);
      }
    }
    // Only space characters are stripped, and the loop can reach back into text that was in the
    // builder before this call.
    int trimmedLen = sb.length();
    while (trimmedLen != 0 && sb.charAt(trimmedLen - 1) == ' ') trimmedLen--;
    sb.setLength(trimmedLen);
  }

  @Nullable
  private static CharSequence extractString(@Nullable Object object) throws SQLException {
    // Character data is returned as it is. Remote and JDBC CLOBs are read in full from position 1,
    // and a remote failure is unwrapped and rethrown as its cause. Any other type, including null,
    // gives null, so the caller skips that column.
    if (object instanceof CharSequence) {
      return (CharSequence)object;
    }
    else if (object instanceof RemoteClob clob) {
      try {
        return clob.getSubString(1, (int)clob.length());
      }
      catch (RemoteException re) {
        ExceptionUtil.rethrow(RemoteUtil.unwrap(re));
      }
    }
    else if (object instanceof Clob jdbcClob) {
      return jdbcClob.getSubString(1, (int)jdbcClob.length());
    }
    return null;
  }

  public static String escapeStr(String value) {
    // Null becomes an empty string, and each single quote is doubled for use inside an SQL
    // literal. For example, it's becomes it''s.
    return StringUtil.notNullize(value).replace("'", "''");
  }

  @Nullable
  public static Version getDatabaseVersion(@Nullable DasDataSource dataSource) {
    return dataSource == null ? null : dataSource.getVersion();
  }

  @Nullable
  public static DasNamespace getTopSingleNamespace(@Nullable DasObject object) {
    ObjectKind kind = object == null ? null : object.getKind();
    if (kind == ROOT || kind == DATABASE) {
      JBIterable<DasObject> ns =
        DasUtil.dasTraverser().withRoot(object)
          .expand(Conditions.compose(DasUtil.TO_KIND, k -> k == ROOT || k == DATABASE)).traverse();
      DasObject result = ns.filter(DasUtil.byKind(SCHEMA)).single();
      if (result == null) result = ns.filter(DasUtil.byKind(DATABASE)).single();
      return result instanceof DasNamespace ? (DasNamespace)result : null;
    }
    return DasUtil.dasParents(object).filter(DasNamespace.class).first();
  }

  @NotNull
  public static JBTreeTraverser<DasObject> traverseVisibleObjects(@NotNull DasDataSource ds) {
    TreePattern scope = DbImplUtilCore.getIntrospectionScope(ds);
    JBTreeTraverser<DasObject> traverser = DasUtil.dasTraverser().withRoots(ds.getModel().getModelRoots());
    return traverseVisibleObjects(traverser, scope);
  }

  public static <T extends DasObject> JBTreeTraverser<T> traverseVisibleObjects(@NotNull JBTreeTraverser<T> traverser,
                                                                                @Nullable TreePattern scope) {
    // A null scope leaves the traverser unchanged. Otherwise expandAndFilter both hides objects
    // outside the scope and stops descending into them.
    return scope == null
           ? traverser
           : traverser.expandAndFilter(o -> DataSourceSchemaMapping.isIntrospected(scope, o));
  }

  @NotNull
  public static JBIterable<BasicNamespace> getNamespaces(DasDataSource lds, TreePattern scope) {
    // Non-namespace nodes are ignored completely, and only namespaces are expanded. The leaves of
    // this walk are therefore the innermost visible namespaces, such as schemas, or databases that
    // have no schemas. collect() materializes the result so it can be iterated more than once.
    return traverseVisibleObjects(DasUtil.dasTraverser().withRoots(lds.getModel().getModelRoots()), scope)
      .forceIgnore(o -> !(o instanceof BasicNamespace))
      .expand(o -> o instanceof BasicNamespace)
      .traverse(TreeTraversal.LEAVES_DFS)
      .filter(BasicNamespace.class)
      .collect();
  }

  public static <T> T executeAndGetResult(DatabaseConnectionCore connection,
                                          String query,
                                          ThrowableConvertor<RemoteResultSet, T, Exception> result) throws SQLException {
    // Runs the query in QUERY mode and returns whatever the convertor builds from the result set.
    return SmartStatementFactoryService.getInstance().poweredBy(connection).simple().noisy()
      .execute(query, StandardExecutionMode.QUERY, StandardResultsProcessors.throwableResultsTransformer(result));
  }

  public static long getRowCount(@NotNull DatabaseConnectionCore connection, @NotNull String query) throws SQLException {
    // The count is read by the ExecutionEnvironmentHelper for the connection's dbms. A null count
    // means the query did not return a usable count, and is turned into an AssertionError.
    ExecutionEnvironmentHelper helper = ExecutionEnvironmentHelper.EP.forDbms(connection.getDbms());
    Long result = executeAndGetResult(connection, query, helper::getRowCount);
    if (result == null) {
      throw new AssertionError("Incorrect count query!");
    }
    return result;
  }

  /**
   * True when any INDEX child reports isUnique().
   */
  public static boolean hasUniqueIndex(@NotNull DasTable table) {
    return table
      .getDasChildren(INDEX)
      .filter(o -> o instanceof DasIndex && ((DasIndex)o).isUnique())
      .isNotEmpty();
  }

  /**
   * The JDBC helper returns an Object, which is cast back to the caller's type without a check.
   */
  public static <T> T escapeSql(T value, boolean needsEscaping, @NotNull Dbms dbms) {
    //noinspection unchecked
    return (T)getJdbcHelper(dbms).escapeSqlRegex(value, needsEscaping);
  }

  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull Dbms dbms) {
    // UNKNOWN gives null. Otherwise the registered drivers are filtered by their derived dbms,
    // predefined drivers are sorted ahead of user-defined ones, and the first is returned.
    return dbms == Dbms.UNKNOWN ? null : JBIterable.from(DatabaseDriverManager.getInstance().getDrivers())
      .filter(o -> getDbms(o) == dbms)
      .sort((o1, o2) -> {
        // Orders predefined drivers before the others and treats drivers of the same class as
        // equal.
        return o1.isPredefined() ? (o2.isPredefined() ? 0 : -1) : (o2.isPredefined() ? 1 : 0);
      })
      .first();
  }

  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull RawConnectionConfig info) {
    return guessDatabaseDriver(DatabaseDriverManager.getInstance().getDrivers(), info);
  }

  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull Collection<? extends DatabaseDriver> allDrivers, @NotNull RawConnectionConfig info) {
    // Candidates are the drivers whose driver class equals the config's, or every driver when the
    // config names no class. No candidate gives null, a single candidate is returned directly, and
    // several are narrowed by URL.
    List<DatabaseDriver> matchedDrivers = new SmartList<>();
    if (info.getDriverClass() == null) {
      matchedDrivers.addAll(allDrivers);
    }
    else {
      for (DatabaseDriver driver : allDrivers) {
        if (Objects.equals(info.getDriverClass(), driver.getDriverClass())) {
          matchedDrivers.add(driver);
        }
      }
    }
    if (matchedDrivers.isEmpty()) return null;
    if (matchedDrivers.size() == 1) return matchedDrivers.get(0);

    // Only a LocalDataSource supplies a dbms hint for the URL step.
    Dbms dbms = info instanceof LocalDataSource ? ((LocalDataSource)info).getDbms() : null;
    return guessDatabaseDriverByUrl(matchedDrivers, info.getUrl(), dbms);
  }

  @Nullable
  public static DatabaseDriver guessDatabaseDriverByUrl(List<DatabaseDriver> allDrivers,
                                                        @Nullable String url,
                                                        @Nullable Dbms dbms) {
    // Keeps drivers whose URL pattern matches. When the URL is empty, it keeps instead the drivers
    // whose dbms equals the hint. If nothing is kept, the first input driver is returned, so the
    // list must not be empty. Two or more kept drivers go on to disambiguate.
    String urlString = StringUtil.notNullize(url);
    List<DatabaseDriver> filteredDrivers = new ArrayList<>(allDrivers.size());
    for (DatabaseDriver driver : allDrivers) {
      if (driver.matchesUrl(urlString) ||
          urlString.isEmpty() && dbms != null && getDbms(driver) == dbms) {
        filteredDrivers.add(driver);
      }
    }

    if (filteredDrivers.isEmpty()) return allDrivers.get(0);
    if (filteredDrivers.size() == 1) return filteredDrivers.get(0);
    return disambiguate(urlString, JBIterable.from(filteredDrivers));
  }

  @Nullable
  public static DatabaseDriver disambiguate(@NotNull String url, @NotNull JBIterable<DatabaseDriver> drivers) {
    if (StringUtil.containsIgnoreCase(url, "database.windows.net")) {
      return drivers.filter(d -> likelyAzureDriver(d)).append(drivers).first();
    }
    if (StringUtil.containsIgnoreCase(url, "redshift.amazonaws.com")) {
      return drivers.filter(d -> likelyRedshiftDriver(d)).append(drivers).first();
    }
    return drivers.filter(d -> !likelyAzureDriver(d) && !likelyRedshiftDriver(d) && !likelyGreenplumDriver(d)).append(drivers).first();
  }

  private static boolean likelyRedshiftDriver(DatabaseDriver driver) {
    return getDbms(driver) == Dbms.REDSHIFT;
  }

  private static boolean likelyGreenplumDriver(DatabaseDriver driver) {
    return getDbms(driver) == Dbms.GREENPLUM;
  }

  private static boolean likelyAzureDriver(DatabaseDriver driver) {
    // Matches by derived dbms, or by a driver name that contains "azure" in any letter case.
    return getDbms(driver) == Dbms.AZURE || StringUtil.containsIgnoreCase(driver.getName(), "azure");
  }

  @NotNull
  public static LocalDataSource getLocalDataSource(@Nullable DbDataSource info) {
    // Only widens the static type. The DasDataSource overload does the work.
    return getLocalDataSource((DasDataSource)info);
  }

  @NotNull
  public static LocalDataSource getLocalDataSource(@Nullable DasDataSource info) {
    // The unwrapped source must be a LocalDataSource. Any other source, including a null argument,
    // raises an AssertionError even though the method is declared to return non-null.
    DasDataSource dataSource = unwrapDS(info);
    if (dataSource instanceof LocalDataSource) {
      return (LocalDataSource)dataSource;
    }
    else {
      throw new AssertionError(info);
    }
  }

  public static Map<String, Object> resultRowAsMap(DatabaseConnectionCore connection, String query) throws SQLException {
    // Reads only the first row and maps each column name to its value, in column order. No rows
    // gives an empty map, and Collections.emptyMap() is also handed to the processor as its
    // fallback value. When two columns share a name, the later value replaces the earlier one.
    return SmartStatementFactoryService.getInstance().poweredBy(connection).simple().noisy()
      .execute(query, StandardResultsProcessors.throwableResultsTransformer(rs -> {
        if (!rs.next()) {
          return Collections.emptyMap();
        }
        else {
          Map<String, Object> result = new LinkedHashMap<>();
          RemoteResultSetMetaData metaData = rs.getMetaData();
          int count = metaData.getColumnCount();
          for (int i = 1; i <= count; i++) {
            result.put(metaData.getColumnName(i), rs.getObject(i));
          }
          return result;
        }
      }, Collections.emptyMap()));
  }

  /**
   * columnSelection holds pairs of source column and output key. For example,
   * ("VER","version","NM","name") renames those two columns. Columns that are absent or null are
   * dropped, and names are matched case-sensitively. An odd-length selection fails the assert when
   * assertions are enabled.
   */
  public static Map<String, Object> resultRowAsMap(DatabaseConnectionCore connection, String query, String... columnSelection)
    throws SQLException {
    Map<String, Object> res = resultRowAsMap(connection, query);
    if (columnSelection.length <= 0 || res.isEmpty()) return res;
    assert columnSelection.length % 2 == 0;
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < columnSelection.length; i += 2) {
      Object o = res.get(columnSelection[i]);
      if (o != null) {
        map.put(columnSelection[i + 1], o);
      }
    }
    return map;
  }

  /**
   * Quoted objects are quoted again through the naming service, using their kind. Unquoted names
   * are returned as stored.
   */
  private static String getNameQuotingAware(@NotNull DasObject object, @NotNull NamingService namingService) {
    String name = object.getName();
    return object.isQuoted() ? namingService.enquote(name, object.getKind()) : name;
  }

  @NotNull
  @NonNls
  public static String renderRoutineHeader(@NotNull DasRoutine routine, @NotNull Dbms dbms) {
    StringBuilder builder = new StringBuilder();
    NamingService namingService = NamingServices.getNamingService(dbms);
    builder.append(routine.getRoutineKind())
      .append(" ").append(getNameQuotingAware(routine, namingService)).append("(");
    for (DasArgument argument : routine.getArguments()) {
      // The builder ends in '(' only before the first argument, so every later argument gets a ",
      // " in front of it.
      if (builder.charAt(builder.length() - 1) != '(') builder.append(", ");
      builder.append(
        StringUtil.defaultIfEmpty(getNameQuotingAware(argument, namingService), "?"))
        .append(" ")
        .append(StringUtil.notNullize(argument.getDasType().getSpecification()));
    }
    builder.append(")");
    DasArgument returnArgument = routine.getReturnArgument();
    if (returnArgument != null) {
      // The isOracle() and isVertica() dbms use the keyword "return". Every other dbms uses
      // "returns".
      builder.append(" ")
        .append(dbms.isOracle() || dbms.isVertica() ? "return" : "returns")
        .append(" ")
        .append(StringUtil.notNullize(returnArgument.getDasType().getSpecification()));
    }
    return builder.toString();
  }

  public static boolean writeVFSAttributeSafe(@NotNull VirtualFile file, @NotNull FileAttribute attribute, @Nullable String value) {
    // Attributes are stored only for files with a persistent id, so other files give false without
    // writing. An IOException is logged and also gives false.
    if (!(file instanceof VirtualFileWithId)) return false;
    try {
      return writeVFSAttribute(file, attribute, value);
    }
    catch (IOException ex) {
      LOG.warn(ex);
    }
    return false;
  }

  @Nullable
  public static String readVFSAttributeSafe(@NotNull VirtualFile file, @NotNull FileAttribute attribute) {
    // Files without a persistent id, and read failures, both give null with nothing logged.
    if (!(file instanceof VirtualFileWithId)) return null;
    try {
      return readVFSAttribute(file, attribute);
    }
    catch (IOException ex) {
      return null;
    }
  }


  public static boolean writeVFSAttribute(@NotNull VirtualFile fileOrDir, @NotNull FileAttribute attribute, @Nullable String value)
    throws IOException {
    // The stored value is read first, and an identical value is not written again. The result is
    // therefore true only when the attribute actually changed.
    String oldValue = readVFSAttribute(fileOrDir, attribute);
    if (Objects.equals(oldValue, value)) return false;

    try (AttributeOutputStream oStream = attribute.writeFileAttribute(fileOrDir)) {
      oStream.writeEnumeratedString(value);
    }
    return true;
  }

  @Nullable
  public static String readVFSAttribute(VirtualFile fileOrDir, FileAttribute attribute) throws IOException {
    try (AttributeInputStream iStream = attribute.readFileAttribute(fileOrDir)) {
      // A file that never had this attribute has no stream, which gives null. nullize also reports
      // a stored empty string as null.
      if (iStream == null) return null;

      return StringUtil.nullize(iStream.readEnumeratedString());
    }
  }

  @Nullable
  public static LocalDataSource getMaybeLocalDataSource(@Nullable DasDataSource info) {
    DasDataSource dataSource = unwrapDS(info);
    return dataSource instanceof LocalDataSource ? ((LocalDataSource)dataSource) : null;
  }

  @Nullable
  public static SqlDataSource getMaybeSqlDataSource(@Nullable DasDataSource info) {
    DasDataSource dataSource = unwrapDS(info);
    return dataSource instanceof SqlDataSource ? (SqlDataSource)dataSource : null;
  }

  @Nullable
  public static RawDataSource unwrapDS(@Nullable DasDataSource database) {
    if (database == null || database instanceof RawDataSource) {
      return (RawDataSource)database;
    }
    else if (database instanceof DbDataSource) {
      return ((DbDataSource)database).getDelegate();
    }
    else {
      throw new AssertionError(database);
    }
  }

  @Nullable
  public static TreePattern getIntrospectionScope(@Nullable DasDataSource info) {
    LocalDataSource ds = getMaybeLocalDataSource(info);
    return ds == null ? null : ds.getIntrospectionScope();
  }

  @Nullable
  public static BasicElement getMaybeBasicElement(@Nullable DasObject o) {
    // A data-source object maps to the root element of its model when that model is a BasicModel.
    // A basic element is returned itself, and anything else gives null.
    Object delegate = unwrap(o);
    if (delegate instanceof DasDataSource) {
      BasicModel model = ObjectUtils.tryCast(((DasDataSource)delegate).getModel(), BasicModel.class);
      return model == null ? null : model.getRoot();
    }
    return delegate instanceof BasicElement ? (BasicElement)delegate : null;
  }

  @NotNull
  public static JdbcHelper getJdbcHelper(@NotNull Dbms dbms) {
    return JDBC_HELPER_EP.forDbms(dbms);
  }


  public static DdlBuilder createBuilderForExec(@NotNull DatabaseDialectEx dialect) {
    // Builds the DDL form used for execution, with references qualified and identifiers quoted.
    return new DdlBuilder()
      .withDialect(dialect)
      .qualifyReferences(true)
      .quoteIdentifiers(true);
  }

  public static DdlBuilder createBuilderForUIExec(@NotNull Dbms dbms) {
    return createBuilderForUIExec(dbms, null);
  }

  public static DdlBuilder createBuilderForUIExec(@NotNull DatabaseDialectEx dialect) {
    return createBuilderForUIExec(dialect, null);
  }

  public static DdlBuilder createBuilderForUIExec(@NotNull Dbms dbms, @Nullable DasObject object) {
    DatabaseDialectEx dialect = getDatabaseDialect(dbms);
    return createBuilderForUIExec(dialect, object);
  }

  public static boolean omitSchemaQualifier() {
    // Registry flag, off by default. When it is set, UI-generated queries leave out the schema
    // qualifier.
    return Registry.is("database.query.generation.omit.schema.qualifier", false);
  }

  public static DdlBuilder createBuilderForUIExec(@NotNull DatabaseDialectEx dialect, @Nullable DasObject object) {
    // Starts from the execution builder and then overrides it. Quoting is turned off, and
    // qualification follows the registry flag. Because these calls come after
    // createBuilderForExec's settings, they win. The casing of the object's enclosing data source
    // is applied when there is one.
    DdlBuilder builder = createBuilderForExec(dialect)
      .qualifyReferences(!omitSchemaQualifier())
      .quoteIdentifiers(false);
    DbElement element = getDbElement(object);
    return element != null ? builder.withCasingFor(element) : builder;
  }

  @Nullable
  private static DbElement getDbElement(@Nullable DasObject object) {
    return DasUtil.getParentOfClass(object, DbDataSource.class, false);
  }

  /**
   * Wraps the column's Java class name, type name, type code and parameter index into a
   * ColumnInfo. The value is converted with prepareValue and handed to the remote statement's
   * setObject, and whatever setObject returns is passed back.
   */
  @Nullable
  public static RemoteCloseable setStatementParameter(@NotNull RemotePreparedStatement statement,
                                                      @NotNull JdbcColumnDescriptor column,
                                                      @Nullable Object value,
                                                      @NotNull Dbms dbms,
                                                      boolean needsEscaping,
                                                      int idx,
                                                      @NotNull FormatsCache formatsCache,
                                                      @NotNull FormatterCreator formatterCreator) throws Exception {
    ColumnInfo info = new ColumnInfo(column.getJavaClassName(), column.getTypeName(), column.getType(), idx);
    return statement.setObject(prepareValue(dbms, value, formatsCache, formatterCreator), info, needsEscaping, idx);
  }

  @NotNull
  public static ModelHelper getModelHelper(@NotNull BasicElement element) {
    return getModelHelper(getDbms(element));
  }

  @NotNull
  public static ModelHelper getModelHelper(@NotNull Dbms dbms) {
    return ModelFacade.forDbms(dbms).getModelHelper();
  }

  @Nullable
  public static DbDataSource findDataSource(@NotNull Project project, @Nullable VirtualFile file) {
    // Source-storage files resolve through the data source that DbSrcUtilsCore reports for them.
    // Database element files ask the file itself, and any other file gives null.
    return DbSrcUtilsCore.isDbSrcFile(file)
           ? DbPsiFacade.getInstance(project).findDataSource(DbSrcUtilsCore.getDataSource(file))
           : file instanceof DatabaseElementVirtualFileImpl dbFile
             ? dbFile.findDataSource(project)
             : null;
  }

  @TestOnly
  public static boolean isEditableTable(@NotNull Dbms dbms, @Nullable ObjectKind kind) {
    return DmlHelper.Companion.getEP().forDbms(dbms).isEditableTable(kind);
  }

  @NotNull
  public static MetaModel getMetaModel(@NotNull DbElement element) {
    DbDataSource dataSource = element.getDataSource();
    return getMetaModel(dataSource);
  }

  @NotNull
  public static MetaModel getMetaModel(@NotNull DbDataSource dataSource) {
    return getMetaModel((DasDataSource)dataSource);
  }

  @NotNull
  public static MetaModel getMetaModel(@NotNull DasDataSource dataSource) {
    // A BaseModel supplies its own meta model. Any other model falls back to the shared meta model
    // of the data source's dbms.
    BaseModel model = ObjectUtils.tryCast(dataSource.getModel(), BaseModel.class);
    if (model != null) {
      return model.getMetaModel();
    }
    return getMetaModel(dataSource.getDbms());
  }

  public static boolean isInLocalDataSource(@Nullable DbElement element) {
    // True when the element's data source delegates to a LocalDataSource. A null element gives
    // false.
    return getLocalDataSource(element) != null;
  }

  @Nullable
  public static LocalDataSource getLocalDataSource(@Nullable DbElement element) {
    DasDataSource ds = element == null ? null : element.getDataSource().getDelegate();
    return ObjectUtils.tryCast(ds, LocalDataSource.class);
  }

  public static boolean canConnectTo(@Nullable DbElement element) {
    // Only elements backed by a LocalDataSource can qualify, and the connection check then applies
    // to that source.
    DasDataSource ds = element == null ? null : element.getDataSource().getDelegate();
    return ds instanceof LocalDataSource && canConnectTo((LocalDataSource)ds);
  }

  public static boolean isDdlElement(@Nullable DbElement element) {
    // True when the element's data source unwraps to an SqlDataSource.
    return element != null && getMaybeSqlDataSource(element.getDataSource()) != null;
  }

  public static boolean hasDriverFiles(@NotNull LocalDataSource dataSource) {
    return dataSource.hasDriverFiles();
  }

  /**
   * All three checks must pass, in this order: a non-blank URL, driver files present, and a
   * non-blank driver class.
   */
  public static boolean canConnectTo(@NotNull LocalDataSource dataSource) {
    if (StringUtil.isEmptyOrSpaces(dataSource.getUrl())) return false;
    if (!hasDriverFiles(dataSource)) return false;
    String driverClass = dataSource.getDriverClass();
    return !StringUtil.isEmptyOrSpaces(driverClass);
  }

  @NotNull
  public static Dbms getDbms(@NotNull BasicElement element) {
    BasicModel model = element.getModel();
    // An element that is not attached to a model takes the dbms recorded in its meta object's
    // model.
    return model == null ? element.getMetaObject().getModel().dbms : model.getDbms();
  }

  @Nullable
  public static DbElement findElement(@NotNull Project project,
                                      @Nullable DasDataSource dataSource,
                                      @Nullable DasObject object) {
    if (dataSource == null || object == null) return null;
    // Uses the argument directly when it is already PSI. Otherwise the PSI data source is looked
    // up by unique id, and a miss makes the next call return null.
    DbDataSource dbDataSource = dataSource instanceof DbDataSource
                                ? (DbDataSource)dataSource
                                : DbPsiFacade.getInstance(project).findDataSource(dataSource.getUniqueId());
    return findElement(dbDataSource, object);
  }

  @Nullable
  public static DbElement findElement(@Nullable DbDataSource dataSource, @Nullable DasObject object) {
    return dataSource == null || object == null ? null : dataSource.findElement(object);
  }

  @Nullable
  public static DbElement findElement(@NotNull Project project, @Nullable VirtualFile file) {
    // Source-storage files resolve the element from the file path, and database element files ask
    // the file itself. Any other file gives null.
    return DbSrcUtilsCore.isDbSrcFile(file) ? DbSrcUtilsCore.findDbElement(project, file.getPath(), DbElement.class) :
           file instanceof DatabaseElementVirtualFileImpl ? ((DatabaseElementVirtualFileImpl) file).findElement(project) :
           null;
  }

  /**
   * Counts the local data sources whose linked-data-source map holds this id among its values. A
   * source that links it under several keys counts once. A missing manager gives 0.
   */
  public static int countUsagesAsLinkedDataSource(@NotNull DbDataSource dataSource) {
    int count = 0;
    String id = dataSource.getUniqueId();
    DataSourceManager<LocalDataSource> manager =
      DataSourceManager.byDataSource(dataSource.getProject(), LocalDataSource.class);
    if (manager != null) {
      for (LocalDataSource ds : manager.getDataSources()) {
        if (ds.getLinkedDataSourceIds().containsValue(id)) count++;
      }
    }
    return count;
  }

  public static String usageAsLinkedDSMessage(int count) {
    // The bundle message receives the count and a choice index, which is 0 for exactly one usage
    // and 1 otherwise. For example, 3 gives index 1.
    return DatabaseBundle.message("tooltip.choice.usage.usages", count, count == 1 ? 0 : 1);
  }

  public static boolean supportsTableSampling(@Nullable DasObject table, @NotNull Dbms dbms) {
    // Only TABLE objects qualify, and only for the dbms matched by Dbms.BIGQUERY.
    return table != null && dbms.is(Dbms.BIGQUERY) && table.getKind() == ObjectKind.TABLE;
  }

  /**
   * Returns the runtime class, typed as the static type through an unchecked cast. The argument
   * must not be null.
   */
  public static <T> Class<T> classOf(T o) {
    //noinspection unchecked
    return (Class<T>)o.getClass();
  }

  /**
   * A null value removes the key instead of storing null. Either way, the previous value is
   * returned.
   */
  public static <K, V> V putOrRemove(Map<K, V> m, K k, @Nullable V v) {
    if (v == null) return m.remove(k);
    return m.put(k, v);
  }

  /**
   * Compares the two sequences element by element with the given predicate. When both are
   * collections, different sizes fail early. Otherwise both must run out together, so [1,2]
   * against [1,2,3] gives false.
   */
  public static <T> boolean equals(@NotNull Iterable<T> a, @NotNull Iterable<T> b, @NotNull PairFunction<? super T, ? super T, Boolean> eq) {
    if (a instanceof Collection && b instanceof Collection && ((Collection)a).size() != ((Collection)b).size()) return false;
    Iterator<T> ait = a.iterator();
    Iterator<T> bit = b.iterator();
    while (ait.hasNext() && bit.hasNext()) {
      if (!eq.fun(ait.next(), bit.next())) return false;
    }
    return !ait.hasNext() && !bit.hasNext();
  }

  /**
   * Starts an immutable map builder holding its first entry, which lets FILTER_BY_NAME be written
   * as one chained expression.
   */
  public static final class ImmutableMap {
    public static <K, V> ContainerUtil.ImmutableMapBuilder<K, V> put(K key, V value) {
      return ContainerUtil.<K, V>immutableMapBuilder().put(key, value);
    }
  }

  /**
   * Separators and trimming flags for concatStringResults. The fields are public and mutable, so
   * the shared constants below must not be changed.
   */
  public static class ConcatenationProps {
    public String rowSep;
    public String colSep;
    public boolean lTrim;
    public boolean rTrim;

    public ConcatenationProps(String rowSep,
                              String colSep,
                              boolean lTrim,
                              boolean rTrim) {
      this.rowSep = rowSep;
      this.colSep = colSep;
      this.lTrim = lTrim;
      this.rTrim = rTrim;
    }

    @Override
    public String toString() {
      return "ConcatenationProps{" +
             "rowSep='" + rowSep + '\'' +
             ", colSep='" + colSep + '\'' +
             ", lTrim=" + lTrim +
             ", rTrim=" + rTrim +
             '}';
    }

    /**
     * LINES puts rows on separate lines and columns one space apart. TIGHT joins everything with
     * nothing in between.
     */
    public static final ConcatenationProps LINES = new ConcatenationProps("\n", " ", false, false);
    public static final ConcatenationProps TIGHT = new ConcatenationProps("", "", false, false);
    /**
     * Refers to the same instance as LINES.
     */
    public static final ConcatenationProps NO_CONCAT = LINES;
  }

  /**
   * Condition that accepts each element the first time it is seen, with equality and hashing taken
   * from the subclass's Hash.Strategy methods. The visited set is created on first use and never
   * cleared, so one instance removes duplicates from a single pass. Reusing it rejects elements
   * seen in earlier passes.
   */
  public static abstract class HashingStrategyUnique<T> extends JBIterable.SCond<T> implements Hash.Strategy<T> {
    private Set<T> myVisited;

    @Override
    public boolean value(T t) {
      if (myVisited == null) myVisited = new ObjectOpenCustomHashSet<T>(this);
      return myVisited.add(t);
    }
  }


  /**
   * Each constant pairs an optional LIKE prefix and suffix with a flag that controls whether SQL
   * regex symbols in the text are escaped. All decorate overloads end in
   * DbSqlUtilCore.toStringLiteral.
   */
  public enum StringLiteralDecorator {
    /**
     * Prefix and suffix are LIKE wildcards: CONTAINS wraps the text in "%...%", and PLAIN adds
     * none and leaves regex symbols unescaped, as CUSTOM_LIKE_PATTERN does for a pattern the user
     * writes with its own wildcards.
     */
    CONTAINS("%", "%", true),
    /**
     * Appends a trailing wildcard only, so "abc" is decorated as "abc%" before literal quoting.
     */
    STARTS_WITH(null, "%", true),
    /**
     * Prepends a leading wildcard only, so "abc" is decorated as "%abc".
     */
    ENDS_WITH("%", null, true),
    /**
     * Adds no wildcards but still escapes regex symbols, unlike CUSTOM_LIKE_PATTERN and PLAIN.
     */
    MATCHES(null, null, true),
    CUSTOM_LIKE_PATTERN(null, null, false),
    PLAIN(null, null, false);

    private final String myPrefix;
    private final String mySuffix;
    private final boolean myEscapeSqlRegexSymbols;

    StringLiteralDecorator(@Nullable String prefix, @Nullable String suffix, boolean escapeSqlRegexSymbols) {
      myPrefix = prefix;
      mySuffix = suffix;
      myEscapeSqlRegexSymbols = escapeSqlRegexSymbols;
    }

    @NotNull
    public String decorate(@NotNull String text, @NotNull Dbms dbms) {
      // Single-line form that uses the dbms's registered JDBC helper.
      return decorate(text, dbms, false);
    }

    @NotNull
    public String decorate(@NotNull String text, @NotNull Dbms dbms, boolean multiline) {
      return decorate(text, dbms, multiline, null);
    }

    @NotNull
    public String decorate(@NotNull String text, @NotNull Dbms dbms, boolean multiline, @Nullable JdbcHelper helper) {
      // A null helper is replaced by the one registered for the dbms, so callers that already hold
      // a helper can skip the extension lookup.
      return DbSqlUtilCore
        .toStringLiteral(text, dbms, myEscapeSqlRegexSymbols, myPrefix, mySuffix, multiline, helper != null ? helper : getJdbcHelper(dbms));
    }
  }
}
