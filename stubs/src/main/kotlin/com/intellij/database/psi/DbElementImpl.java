// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.JBIterable;

/** An element of a data source: a model object with the data source's element of its parent. */
public class DbElementImpl implements DbElement {
  private final DbDataSourceImpl myDataSource;
  private final DasObject myDelegate;

  public DbElementImpl(DbDataSourceImpl dataSource, DasObject delegate) {
    myDataSource = dataSource;
    myDelegate = delegate;
  }

  @Override public DbDataSource getDataSource() { return myDataSource; }
  @Override public DasObject getDelegate() { return myDelegate; }
  @Override public Project getProject() { return myDataSource.getProject(); }
  @Override public ObjectKind getKind() { return myDelegate.getKind(); }
  @Override public String getName() { return myDelegate.getName(); }
  @Override public DasObject getDasParent() { return getParent(); }

  @Override
  public DbElement getParent() {
    DasObject parent = myDelegate.getDasParent();
    return parent == null || parent.getKind() == ObjectKind.ROOT ? myDataSource : myDataSource.findElement(parent);
  }

  @Override
  public JBIterable<? extends DasObject> getDasChildren(ObjectKind kind) {
    return JBIterable.from(myDelegate.getDasChildren(kind)).map(o -> myDataSource.findElement(o));
  }

  @Override
  public String toString() {
    return getName();
  }
}
