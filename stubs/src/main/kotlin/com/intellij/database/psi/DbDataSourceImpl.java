// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.dialects.DatabaseDialects;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.util.Version;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.JBIterable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local data source seen from a project: one element per model object, made when first asked for. */
public class DbDataSourceImpl implements DbDataSource {
  private final Project myProject;
  private final LocalDataSource myDelegate;
  private final Map<DasObject, DbElement> myElements = new ConcurrentHashMap<>();

  public DbDataSourceImpl(Project project, LocalDataSource delegate) {
    myProject = project;
    myDelegate = delegate;
  }

  @Override public LocalDataSource getDelegate() { return myDelegate; }
  @Override public DbDataSource getDataSource() { return this; }
  @Override public DbElement getParent() { return null; }
  @Override public Project getProject() { return myProject; }
  @Override public ObjectKind getKind() { return ObjectKind.ROOT; }
  @Override public String getName() { return myDelegate.getName(); }
  @Override public String getUniqueId() { return myDelegate.getUniqueId(); }
  @Override public Dbms getDbms() { return myDelegate.getDbms(); }
  @Override public DasModel getModel() { return myDelegate.getModel(); }
  @Override public Version getVersion() { return myDelegate.getVersion(); }
  @Override public DasObject getDasParent() { return null; }

  @Override
  public DatabaseDialectEx getDatabaseDialect() {
    DatabaseDialectEx dialect = DatabaseDialects.findByDbms(getDbms());
    return dialect != null ? dialect : DatabaseDialects.getGenericDialect();
  }

  @Override
  public JBIterable<? extends DasObject> getDasChildren(ObjectKind kind) {
    return JBIterable.from(myDelegate.getModel().getModelRoots()).filter(o -> kind == null || o.getKind() == kind).map(this::findElement);
  }

  @Override
  public DbElement findElement(DasObject obj) {
    if (obj == null) return null;
    if (obj instanceof DbElement e) return e.getDataSource() == this ? e : null;
    if (obj.getKind() == ObjectKind.ROOT) return this;
    return myElements.computeIfAbsent(obj, o ->
      o instanceof DasTable ? new DbTableImpl(this, o) :
      o instanceof DasColumn ? new DbColumnImpl(this, o) :
      o instanceof DasNamespace ? new DbNamespaceImpl(this, o) : new DbElementImpl(this, o));
  }

  @Override
  public String toString() {
    return getName();
  }
}
