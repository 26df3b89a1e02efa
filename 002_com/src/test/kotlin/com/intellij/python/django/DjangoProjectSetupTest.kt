/*
 * Tests Django project setup: the new-project wizard, detection when a folder is opened, facet
 * configuration, editing of INSTALLED_APPS, rewriting of template settings, and adding Django
 * through framework support. Every project a test opens is recorded in `projects`. close() shuts
 * them all after each test and clears the wizard and host properties, so the tests do not depend
 * on each other's order. write() creates parent folders and strips common indentation, vf() finds
 * the written file in the local file system, and module() treats the first module as the one under
 * test.
 */
package com.intellij.python.django

import com.intellij.execution.RunManager
import com.intellij.ide.util.frameworkSupport.FrameworkSupportModel
import com.intellij.jinja.Jinja2Language
import com.intellij.jinja.template.DjangoTemplateLanguage
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.python.django.customization.DjangoFacetConfiguratorService
import com.intellij.python.django.model.DjangoProjectCreatorAndConfigurator
import com.intellij.python.django.pluginJava.facet.DjangoFacetSupportProvider
import com.intellij.python.django.run.DjangoServerRunConfiguration
import com.intellij.python.django.templateFSLoader.PyDjangoTemplateFSLoader
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.psi.PyFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Files
import java.nio.file.Path

class DjangoProjectSetupTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Every project a test opens goes here, so close() can shut it even when an assertion fails
   * midway.
   */
  private val projects = mutableListOf<Project>()

  init {
    // The projects' interpreter: Debian's python3 with Django (.ci/run installs python3-django).
    System.setProperty("host.python.sdk", "/usr/bin/python3")
  }

  @AfterEach
  fun close() {
    projects.forEach { Host.closeProject(it) }
    // These properties are set by the tests and would otherwise carry over into later tests in the
    // same JVM.
    listOf("django.wizard.application", "django.wizard.admin", "host.config.path", "host.python.sdk").forEach { System.clearProperty(it) }
  }

  /**
   * also{} records the project before any assertion can throw.
   */
  private fun open(folder: Path) = Host.openProject(folder.toString()).also { projects += it }
  /**
   * The `!!` fails at once if nothing exists at the path.
   */
  private fun vf(path: Path): VirtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
  /**
   * Parent folders are created first, so nested paths such as web/web/settings.py work; the raw
   * strings lose their common indentation and get a trailing newline.
   */
  private fun write(path: Path, text: String) = Files.createDirectories(path.parent).let { Files.writeString(path, text.trimIndent() + "\n") }
  private fun Project.module() = ModuleManager.getInstance(this).modules.first()

  /**
   * A manage.py that names web.settings as its settings module; the detection test expects the
   * facet to point at web/settings.py relative to the web folder.
   */
  private val managePy = """
    import os
    from django.core.management import execute_from_command_line
    os.environ.setdefault("DJANGO_SETTINGS_MODULE", "web.settings")
    execute_from_command_line()
  """

  @Test
  fun `the wizard creates a project with real Django and edits its settings`() {
    // Points the host's configuration folder into the temporary directory; close() clears the
    // property again.
    System.setProperty("host.config.path", dir.resolve("config").toString())
    System.setProperty("django.wizard.application", "polls")
    System.setProperty("django.wizard.admin", "false")
    val root = dir.resolve("mysite")
    val project = Host.newProject("Django", root.toString())!!.also { projects += it }
    Host.awaitBackgroundWork(project)

    val settings = Files.readString(root.resolve("mysite/settings.py"))
    // The new app is the last entry, indented four spaces, directly before the closing bracket.
    assertTrue("    'polls.apps.PollsConfig',\n]" in settings, settings)
    // With admin turned off, the admin app is gone from the settings while the other contrib apps
    // stay.
    assertFalse("django.contrib.admin'" in settings)
    assertTrue("'django.contrib.auth'," in settings)
    assertTrue("'DIRS': [BASE_DIR / 'templates']," in settings)
    assertTrue(Files.isDirectory(root.resolve("templates")))
    val urls = Files.readString(root.resolve("mysite/urls.py"))
    // urls.py keeps the admin import and route, but both are commented out.
    assertTrue("# from django.contrib import admin" in urls && "    #    path('admin/', admin.site.urls)," in urls, urls)
    val facet = DjangoFacet.getInstance(project.module())!!.configuration
    // The facet stores the settings path relative to the project root and the manage.py path as an
    // absolute path.
    assertEquals("mysite/settings.py", facet.settingsFilePath)
    assertEquals(root.resolve("manage.py").toString(), facet.manageFilePath)
    assertEquals(DjangoTemplateLanguage.INSTANCE, TemplatesService.getInstance(project.module()).templateLanguage)
    assertTrue(RunManager.getInstance(project).selectedConfiguration!!.getConfiguration() is DjangoServerRunConfiguration)

    // A name with a hyphen is rejected: newProject returns null, the wizard logs the reason and no
    // folder is created.
    assertNull(Host.newProject("Django", dir.resolve("my-site").toString()))
    assertTrue(HostLog.events.any { it == "wizard: Invalid project name: my-site" })
    assertFalse(Files.exists(dir.resolve("my-site")))
  }

  @Test
  fun `opening a folder meets the licence check, and the detection behind it configures Django`() {
    write(dir.resolve("web/manage.py"), managePy)
    write(dir.resolve("web/web/settings.py"), "INSTALLED_APPS = []")
    // A second manage.py with no Django in it; the expected root below is dir/web, so this one is
    // not taken as the project.
    write(dir.resolve("web/other/manage.py"), "print('no django here')")
    val project = open(dir)
    // Opening the folder runs the configurator, which fails on the licence, so there is no facet
    // yet; calling the detection service directly then configures the module.
    assertTrue(HostLog.events.any { it.startsWith("configurator DjangoFacetConfigurator failed") && "no licence" in it })
    assertNull(DjangoFacet.getInstance(project.module()))

    runBlocking { project.service<DjangoFacetConfiguratorService>().detectDjangoFacet(project.module(), vf(dir)) }
    val facet = DjangoFacet.getInstance(project.module())!!.configuration
    assertEquals("web/settings.py", facet.settingsFilePath)
    assertEquals(dir.resolve("web").toString(), facet.projectRootPath)
    // The source roots become exactly the Django root folder, and a single run configuration is
    // created.
    assertEquals(listOf(vf(dir.resolve("web"))), ModuleRootManager.getInstance(project.module()).getSourceRoots(false).toList())
    assertEquals(1, RunManager.getInstance(project).allSettings.size)
  }

  @Test
  fun `a facet finds settings in known places and picks Jinja2 when the settings name it`() {
    // The settings sit in site/site/settings.py; because django_jinja is in INSTALLED_APPS, the
    // template language becomes Jinja2 rather than Django's.
    write(dir.resolve("site/site/settings.py"), "INSTALLED_APPS = ['django_jinja']")
    val project = open(dir)
    runBlocking { project.service<DjangoProjectCreatorAndConfigurator>().configureDjangoFacet(project.module(), vf(dir.resolve("site"))) }
    assertEquals("site/settings.py", DjangoFacet.getInstance(project.module())!!.configuration.settingsFilePath)
    assertEquals(Jinja2Language.INSTANCE, TemplatesService.getInstance(project.module()).templateLanguage)

    // A folder without settings produces only a logged warning, not an exception.
    write(dir.resolve("bare/x.py"), "")
    runBlocking { project.service<DjangoProjectCreatorAndConfigurator>().configureDjangoFacet(project.module(), vf(dir.resolve("bare"))) }
    assertTrue(HostLog.events.any { it.contains("WARNING: Django settings not found") })
  }

  @Test
  fun `INSTALLED_APPS loses the removed app and gains the new ones, uncommented or before the bracket`() {
    val project = open(dir)
    val settings = com.intellij.openapi.editor.Document("X = 1\nINSTALLED_APPS = [\n    'a',\n    # 'b',\n    'django.contrib.admin',\n]\n")
    // Trace: django.contrib.admin is in the removal set, so its line goes; 'b' exists as a comment
    // and is uncommented in place; 'c' is missing and is added before the closing bracket; 'a'
    // stays as it is.
    project.service<DjangoProjectCreatorAndConfigurator>().modifyInstalledApps(settings, mutableSetOf("b", "c"), setOf("django.contrib.admin"))
    assertEquals("X = 1\nINSTALLED_APPS = [\n    'a',\n    'b',\n    'c',\n]\n", settings.text)
  }

  @Test
  fun `the template loader rewrites the backend and the folders of the last TEMPLATES entry`() {
    // Two lists have the same BACKEND/DIRS shape, but only the TEMPLATES entry may change and
    // OTHER must stay as written.
    write(dir.resolve("settings.py"), """
      TEMPLATES = [
          {'BACKEND': 'django.template.backends.django.DjangoTemplates', 'DIRS': []},
      ]
      OTHER = [{'BACKEND': 'x', 'DIRS': []}]
    """)
    val project = open(dir)
    val settings = PsiManager.getInstance(project).findFile(vf(dir.resolve("settings.py"))) as PyFile
    val loader = PyDjangoTemplateFSLoader.getForSettings(settings)
    // Setting Django and then Jinja2 shows that the last call wins; setFolder replaces the
    // contents of DIRS with the given expression text.
    runBlocking {
      loader.setLanguage(DjangoTemplateLanguage.INSTANCE)
      loader.setLanguage(Jinja2Language.INSTANCE)
      loader.setFolder("BASE_DIR / 'tpl'")
    }
    val text = FileDocumentManager.getInstance().getDocument(vf(dir.resolve("settings.py")))!!.text
    assertTrue("{'BACKEND': 'django.template.backends.jinja2.Jinja2', 'DIRS': [BASE_DIR / 'tpl']}," in text, text)
    assertTrue("OTHER = [{'BACKEND': 'x', 'DIRS': []}]" in text)
    // Collects every string literal of the file, so the filter below must keep only 'tpl' and
    // reject the backend strings and the 'x' in OTHER.
    val dirsEntry = PsiManager.getInstance(project).findFile(vf(dir.resolve("settings.py")))!!.let { file ->
      com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(file, com.jetbrains.python.psi.PyStringLiteralExpression::class.java)
    }
    assertEquals(listOf("tpl"), dirsEntry.filter { loader.isInTemplatesDirsList(it) }.map { it.stringValue })
  }

  @Test
  fun `adding Django through framework support creates the project in the module`() {
    val root = dir.resolve("shop")
    Files.createDirectories(root)
    val project = open(root)
    // Framework-support extensions are fetched untyped and narrowed to the Django provider;
    // single() asserts that there is exactly one.
    val provider = ExtensionPointName<Any>("com.intellij.frameworkSupport").extensionList.filterIsInstance<DjangoFacetSupportProvider>().single()
    val model = ModuleRootManager.getInstance(project.module()).modifiableModel
    provider.createConfigurable(FrameworkSupportModel(project)).addSupport(project.module(), model, null)
    var tries = 0
    // The project is created after addSupport returns, so this polls every 100 ms, at most 100
    // times (about ten seconds), until the facet has a settings path, and then waits for the
    // remaining background work.
    while (DjangoFacet.getInstance(project.module())?.configuration?.settingsFilePath == null && tries++ < 100) Thread.sleep(100)
    Host.awaitBackgroundWork(project)
    assertTrue(Files.exists(root.resolve("manage.py")))
    assertEquals("shop/settings.py", DjangoFacet.getInstance(project.module())!!.configuration.settingsFilePath)
    assertNotNull(DjangoFacet.getInstance(project.module()))
    assertEquals(DjangoTemplateLanguage.INSTANCE, TemplatesService.getInstance(project.module()).templateLanguage)
    assertEquals(1, RunManager.getInstance(project).allSettings.size)
  }
}
