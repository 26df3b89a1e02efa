/*
 * Builds a combo box that lists every schema of every project data source as a
 * DataSourceTargetItem, leaving out MongoDB namespaces. The init block gathers the items, puts
 * them in a model with a matching renderer, and starts with nothing selected.
 */
package com.intellij.database.targetChooser

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPaths
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import javax.swing.DefaultComboBoxModel

class DataSourceSchemaComboBox(
  project: Project,
) : ComboBox<DataSourceTargetItem>() {

  init {
    isSwingPopup = false

    // one item per schema of every data source; MongoDB namespaces are skipped
    val items = DataSourceStorage.getProjectStorage(project).dataSourcesImpl
      .flatMap { ds ->
        val scope = DbImplUtil.getIntrospectionScope(ds)
        DbImplUtilCore.getNamespaces(ds, scope)
          .filter { namespace -> namespace.kind == ObjectKind.SCHEMA && !DbImplUtil.getDbms(namespace).eq(Dbms.MONGO) }
          .map { namespace ->
            DataSourceTargetItem(ds, ds.uniqueId, ObjectPaths.of(namespace), project)
          }
      }

    // With no data sources or schemas the model is empty, and the combo box shows no choices.
    model = DefaultComboBoxModel(items.toArray(emptyArray<DataSourceTargetItem>()))
    renderer = DataSourceTargetItemRenderer(project)
    // DefaultComboBoxModel selects the first element of a non-empty array, so -1 clears that
    // selection and the user has to pick a target.
    selectedIndex = -1

    putClientProperty(DarculaComboBoxUI.PAINT_VERTICAL_LINE, true)
  }

}
