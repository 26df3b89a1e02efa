/*
 * Tests four parts of the database plugin: the paid-tier adjustment of action presentations, the
 * Cloud SQL connection interceptor, the schema target chooser, and the registered YAML customizer.
 * Each test builds its own inputs. The chooser test opens a project in a temporary directory and
 * closes it in a finally block, so a failing assertion still releases the project.
 */
package com.intellij.database

import com.intellij.database.console.runConfiguration.DatabaseScriptRunConfigurationOptions
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.PlainModel
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.run.actions.IconWithLockOverlay
import com.intellij.database.targetChooser.DataSourceSchemaComboBox
import com.intellij.database.targetChooser.DataSourceTargetItem
import com.intellij.database.util.adjustPaidTier
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rdclient.actions.base.FrontendSpeculativeActionCallStrategyCustomization
import kotlinx.coroutines.runBlocking
import org.jetbrains.yaml.YAMLFileType
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Path
import javax.swing.ImageIcon

class Part001Test {
  /**
   * Builds an event for a place with an empty data context and a Run presentation that carries a
   * 16 by 16 image icon. The toolbar test expects that icon back, wrapped, as the disabled icon.
   */
  private fun event(place: String) =
    AnActionEvent(DataContext { null }, Presentation("Run").apply { icon = ImageIcon(java.awt.image.BufferedImage(16, 16, 2)) }, place)

  @Test
  fun `free tier disables toolbar actions with a lock and hides them elsewhere`() {
    // On a toolbar place the action stays visible but is disabled and gets a lock overlay. On a
    // popup place it is hidden instead.
    val toolbar = event("MainToolbar").apply { adjustPaidTier() }.presentation
    assertFalse(toolbar.isEnabled)
    assertTrue(toolbar.isVisible)
    assertInstanceOf(IconWithLockOverlay::class.java, toolbar.disabledIcon)

    val popup = event("EditorPopup").apply { adjustPaidTier() }.presentation
    assertFalse(popup.isVisible)
  }

  /**
   * A minimal predefined driver. Its id is the only thing the interceptor test varies; it matches
   * no URL and forces no dialect or DBMS.
   */
  private fun driver(id: String) = object : DatabaseDriver {
    override val id = id
    override val name = id
    override val driverClass: String? = null
    override val sqlDialect: String? = null
    override val forcedDbms: Dbms? = null
    override val isPredefined = true
    override fun matchesUrl(url: String) = false
  }

  @Test
  fun `Cloud SQL interceptor adds the socket factory to MySQL connections that name an instance`() = runBlocking {
    // single() fails the test unless exactly one interceptor is registered.
    val interceptor = DatabaseConnectionInterceptor.EP_NAME.extensionList.single()
    fun proto(driverId: String, instance: String?) = DatabaseConnectionInterceptor.ProtoConnection(
      LocalDataSource("ds", "id").apply { dbms = Dbms.MYSQL; databaseDriver = driver(driverId) }, "jdbc:mysql://h/db"
    ).apply { instance?.let { connectionProperties.setProperty("cloudSqlInstance", it) } }

    // A MySQL driver id together with a cloudSqlInstance property is the case that gets changed:
    // intercept returns the same connection object with socketFactory set on it.
    val mysql = proto("mysql.8", "p:r:i")
    assertSame(mysql, interceptor.intercept(mysql, true))
    assertEquals("com.google.cloud.sql.mysql.SocketFactory", mysql.connectionProperties.getProperty("socketFactory"))
    // Without an instance, or with a non-MySQL driver id, intercept returns null and leaves
    // socketFactory unset.
    for (other in listOf(proto("mysql.8", null), proto("mariadb", "p:r:i"))) {
      assertNull(interceptor.intercept(other, true))
      assertNull(other.connectionProperties.getProperty("socketFactory"))
    }
  }

  @Test
  fun `target chooser lists the schemas in scope and makes their targets`(@TempDir dir: Path) {
    val project = Host.openProject(dir.toString())
    try {
      val model = PlainModel(Dbms.POSTGRES)
      val db = model.add(ObjectKind.DATABASE, "shop")
      model.add(ObjectKind.SCHEMA, "public", db)
      model.add(ObjectKind.SCHEMA, "audit", db)
      val ds = LocalDataSource("pg", "uid-1").apply {
        dbms = Dbms.POSTGRES
        this.model = model
        // The scope holds only shop/public, so audit is left out and the combo lists exactly one
        // item.
        introspectionScope = com.intellij.database.util.TreePattern(setOf("shop" to "public"), emptySet())
      }
      // The data source is registered with its manager before the combo is built, which is how the
      // combo finds it.
      DataSourceManager.byDataSource(project, LocalDataSource::class.java)!!.dataSources += ds

      val combo = DataSourceSchemaComboBox(project)
      assertEquals(1, combo.itemCount)
      assertEquals(-1, combo.selectedIndex)
      val item: DataSourceTargetItem = combo.getItemAt(0)
      // The item text is the data source name, a slash, then the schema path. prepareTarget pairs
      // the data source's unique id with that same path.
      assertEquals("pg/database:shop/schema:public", item.toString())
      assertEquals(DatabaseScriptRunConfigurationOptions.Target("uid-1", "database:shop/schema:public"), item.prepareTarget())
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `YAML customizer is registered for YAML files`() {
    val customizer = FrontendSpeculativeActionCallStrategyCustomization.EP_NAME.extensionList.single()
    assertEquals(setOf(YAMLFileType.YML), customizer.fileTypes)
  }
}
