/*
 * Tests the Django Structure tool window and the data behind it. Group providers collect models,
 * admins and views from application models built straight from folders. Creating the facet opens
 * the window, and a grouping experiment decides how its sections nest. The experiment's variant
 * comes from a bucket number read from the host config folder. Each test writes its own files,
 * opens the temporary folder as a project and closes it in finally.
 */
package com.intellij.python.django.structure

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.psi.PsiManager
import com.intellij.python.django.structure.data.DjangoComponentType
import com.intellij.python.django.structure.data.provider.DjangoAdminGroupProvider
import com.intellij.python.django.structure.data.provider.DjangoModelGroupProvider
import com.intellij.python.django.structure.data.provider.DjangoViewGroupProvider
import com.intellij.python.django.structure.experiment.DjangoStructureGroupingAbExp
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.django.facet.DjangoFacetConfiguration
import com.jetbrains.django.facet.DjangoFacetTypeKtUtil
import com.jetbrains.django.model.applications.DjangoApplicationModel
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.FacetToolWindows
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Files
import java.nio.file.Path

class DjangoStructureTest {
  @TempDir
  lateinit var dir: Path

  private fun write(path: String, text: String) {
    Files.createDirectories(dir.resolve(path).parent)
    Files.writeString(dir.resolve(path), text.trimIndent() + "\n")
  }

  @Test
  fun `models and admins are grouped by the app that defines them`() {
    // blog imports Item from shop and defines a plain class, Helper; only Post counts as a blog
    // model, and Item is credited to shop, where it is defined.
    write("blog/models.py", """
      from django.db import models
      from shop.models import Item
      class Post(models.Model): pass
      class Helper: pass
    """)
    // PostAdmin is registered by decorator and SiteAdmin by site.register, while EmptyAdmin
    // registers no model.
    write("blog/admin.py", """
      from django.contrib import admin
      from .models import Post
      @admin.register(Post)
      class PostAdmin(admin.ModelAdmin): pass
      class EmptyAdmin(admin.ModelAdmin): pass
      class SiteAdmin(admin.ModelAdmin): pass
      admin.site.register(Post, SiteAdmin)
    """)
    write("shop/models.py", "from django.db.models import Model\nclass Item(Model): pass")
    val project = Host.openProject(dir.toString())
    try {
      // Builds an app model straight from a folder, without settings or INSTALLED_APPS.
      fun app(name: String): DjangoApplicationModel =
        DjangoUnnamedApplicationModel(PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().findFileByPath("$dir/$name")!!)!!)

      val models = DjangoModelGroupProvider(project).collectComponentGroup(listOf(app("blog"), app("shop")))
      assertEquals(DjangoComponentType.MODEL, models.descriptor.componentType)
      // Components follow the order of the app list, each carrying the app whose folder defines
      // it.
      assertEquals(listOf("Post" to "blog", "Item" to "shop"), models.components.map { it.displayName to it.applicationModel.root.name })

      val admins = DjangoAdminGroupProvider(project).collectComponentGroup(listOf(app("blog"))).components
      assertEquals(listOf("PostAdmin", "EmptyAdmin", "SiteAdmin"), admins.map { it.displayName })
      // Only the admin that registers nothing gets a tooltip, and its name is drawn grey instead
      // of regular.
      assertEquals(listOf(null, "Registers no models", null), admins.map { it.tooltip })
      assertEquals(SimpleTextAttributes.GRAY_ATTRIBUTES, admins[1].displayNameTextAttributes)
      assertEquals(SimpleTextAttributes.REGULAR_ATTRIBUTES, admins[0].displayNameTextAttributes)
      // An empty app list gives an empty group rather than an error.
      assertEquals(emptyList<Any>(), DjangoAdminGroupProvider(project).collectComponentGroup(emptyList()).components)
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `views are the functions and classes of the apps that URL patterns route to`() {
    write("blog/models.py", "")
    write("blog/views.py", "def detail(request): pass\ndef unused(request): pass\nclass PostView(View): pass")
    write("shop/models.py", "")
    write("shop/views.py", "def cart(request): pass")
    write("site/urls.py", """
      from django.urls import path, include
      from blog import views
      from blog.views import PostView
      from shop.views import cart
      urlpatterns = [
          path('p/<int:pk>/', views.detail, name='detail'),
          path('posts/', PostView.as_view()),
          path('again/', views.detail),
          path('cart/', views.unused),
          path('cart/', cart),
          path('api/', include('api.urls')),
      ]
    """)
    val project = Host.openProject(dir.toString())
    try {
      val blog = DjangoUnnamedApplicationModel(PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().findFileByPath("$dir/blog")!!)!!)
      val views = DjangoViewGroupProvider(project).collectComponentGroup(listOf(blog))
      assertEquals(DjangoComponentType.VIEW, views.descriptor.componentType)
      // Each routed blog view appears once, in the order of its first route, although detail is
      // routed twice; shop's cart is left out because only blog is passed.
      assertEquals(listOf("detail", "PostView", "unused"), views.components.map { it.displayName })
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `a Django facet opens the Django Structure tool window, which shows the components of the project's apps`() {
    write("blog/models.py", "from django.db import models\nclass Post(models.Model): pass")
    val project = Host.openProject(dir.toString())
    try {
      val windows = ToolWindowManager.getInstance(project)
      // The window does not exist until the facet is created.
      assertNull(windows.getToolWindow("Django Structure"))
      // Remembers the log size, so only events logged after the facet is created are examined.
      val logged = HostLog.events.size
      DjangoFacetTypeKtUtil.createDjangoFacet(ModuleManager.getInstance(project).modules.single(), DjangoFacetConfiguration())
      assertNotNull(windows.getToolWindow("Django Structure"))
      // Keeps the window's logged rows, with the prefix removed and the indentation trimmed.
      val shown = HostLog.events.drop(logged).filter { it.startsWith("tool window Django Structure: ") }.map { it.substringAfter(": ").trim() }
      assertTrue(shown.containsAll(listOf("Models", "Post")), shown.toString())
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `the view groups the sections by apps, by components or both, as the experiment's variant says, excluded folders aside`() {
    write("blog/models.py", "from django.db import models\nclass Post(models.Model): pass")
    write("blog/admin.py", "from django.contrib import admin\nfrom .models import Post\n@admin.register(Post)\nclass PostAdmin(admin.ModelAdmin): pass")
    write("blog/views.py", "def detail(request): pass")
    write("site/urls.py", "from django.urls import path\nfrom blog import views\nurlpatterns = [path('p/', views.detail)]")
    write("shop/models.py", "from django.db.models import Model\nclass Item(Model): pass")
    write("venv/auth/models.py", "from django.db.models import Model\nclass Group(Model): pass")
    write("ops/venv/auth/models.py", "from django.db.models import Model\nclass Group(Model): pass")
    // The root module excludes venv and plugins, and ops excludes its own venv, but plugins is
    // attached below as a module of its own.
    write("plugins/alerts/models.py", "from django.db.models import Model\nclass Alert(Model): pass")
    val project = Host.openProject(dir.toString())
    try {
      // A virtual environment excluded from the content gives no apps, also one that a module inside the project excludes;
      // a module's root that another module excludes still gives its apps.
      PlatformProjectOpenProcessor.attachToProject(project, dir.resolve("ops"), null)
      PlatformProjectOpenProcessor.attachToProject(project, dir.resolve("plugins"), null)
      // zip pairs the first module with venv and plugins and the second with ops/venv, which
      // assumes the modules are listed as root and then ops; the third module gets no exclusions.
      for ((module, folders) in ModuleManager.getInstance(project).modules.zip(listOf(listOf("venv", "plugins"), listOf("ops/venv")))) {
        // The exclusions take effect only once the modifiable model is committed.
        ModuleRootManager.getInstance(module).modifiableModel.apply {
          folders.forEach { contentEntries.single().addExcludeFolder(LocalFileSystem.getInstance().findFileByPath("$dir/$it")!!) }
        }.commit()
      }
      // Rows of the tree joined with "|", each nesting level indented by two spaces.
      fun shown(variant: DjangoStructureGroupingAbExp.Variant) = FacetToolWindows.rows(createTree(project, variant)).joinToString("|")
      // The views section shows first unless the variant of this installation is the control or only models.
      fun views(rows: String) = if (DjangoViewGroupProvider(project).shouldBeDisplayedByDefault) rows else ""
      // Apps first: each app lists Admins, Models and, if shown, Views, with "No admins" and "No
      // views" as placeholders; the apps under the excluded venv folders are absent.
      assertEquals("blog|  Admins|    PostAdmin|  Models|    Post${views("|  Views|    detail")}|alerts|  Admins|    No admins|  Models|    Alert${views("|  Views|    No views")}|shop|  Admins|    No admins|  Models|    Item${views("|  Views|    No views")}",
                   shown(DjangoStructureGroupingAbExp.Variant.GROUP_BY_APPS_AND_THEN_BY_COMPONENTS))
      // The models-only variant drops admins and views entirely.
      assertEquals("blog|  Models|    Post|alerts|  Models|    Alert|shop|  Models|    Item", shown(DjangoStructureGroupingAbExp.Variant.DEFAULT_GROUP_BY_APPS_AND_THEN_BY_COMPONENTS_ONLY_MODELS))
      // Without the app level, the components of all apps are merged under each section.
      assertEquals("Admins|  PostAdmin|Models|  Post|  Alert|  Item${views("|Views|  detail")}", shown(DjangoStructureGroupingAbExp.Variant.GROUP_BY_COMPONENTS_WITHOUT_GROUPING_BY_APPS))
      assertEquals("Admins|  blog|    PostAdmin|Models|  blog|    Post|  alerts|    Alert|  shop|    Item${views("|Views|  blog|    detail")}",
                   shown(DjangoStructureGroupingAbExp.Variant.GROUP_BY_COMPONENTS_AND_THEN_BY_APPS))
    }
    finally {
      Host.closeProject(project)
    }
  }

  @Test
  fun `the grouping experiment takes the bucket modulo the variants and logs it once`() {
    // Points the host config folder at the temporary directory, so generateVariant reads
    // event-log-bucket from there.
    System.setProperty("host.config.path", dir.toString())
    try {
      Files.writeString(dir.resolve("event-log-bucket"), "7")
      // Per the assertions, bucket 7 selects GROUP_BY_APPS_AND_THEN_BY_COMPONENTS and bucket 255
      // selects DEFAULT_CONTROL.
      assertEquals(DjangoStructureGroupingAbExp.Variant.GROUP_BY_APPS_AND_THEN_BY_COMPONENTS, DjangoStructureGroupingAbExp.generateVariant())
      Files.writeString(dir.resolve("event-log-bucket"), "255")
      assertEquals(DjangoStructureGroupingAbExp.Variant.DEFAULT_CONTROL, DjangoStructureGroupingAbExp.generateVariant())
      // Reading variant twice gives the same value, and the filter finds exactly one entered
      // event, so generateVariant itself logs nothing.
      val variant = DjangoStructureGroupingAbExp.variant
      assertEquals(variant, DjangoStructureGroupingAbExp.variant)
      assertEquals(listOf("usage: django.structure.ab.exp/grouping.ab.exp.entered variant=${variant.name}"),
                   HostLog.events.filter { it.startsWith("usage: django.structure") })
    }
    finally {
      System.clearProperty("host.config.path")
    }
  }
}
