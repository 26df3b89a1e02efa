/*
 * Tests Django references from string literals. open() writes the given files, opens the folder
 * and, only when asked, adds a Django facet with site/settings.py as the settings file. close()
 * shuts the project after each test, so every test must call open() first. strings() finds
 * literals by their unquoted value, and label() turns a resolve result into short text: "dir" plus
 * the name for folders, the name for named elements, and null otherwise.
 */
package com.intellij.python.django.ref

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.django.ref.migration.DjangoMigrationAppReference
import com.intellij.python.django.ref.migration.DjangoMigrationFileReference
import com.jetbrains.django.facet.DjangoFacetConfiguration
import com.jetbrains.django.facet.DjangoFacetTypeKtUtil
import com.jetbrains.python.psi.PsiReferenceEx
import com.jetbrains.python.psi.PyStringLiteralExpression
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class DjangoReferencesTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Assigned by open(); close() reads it after every test.
   */
  private lateinit var project: Project

  @AfterEach
  fun close() = Host.closeProject(project)

  private fun open(withFacet: Boolean, files: Map<String, String>) {
    files.forEach { (path, text) -> Files.createDirectories(dir.resolve(path).parent); Files.writeString(dir.resolve(path), text.trimIndent() + "\n") }
    project = Host.openProject(dir.toString())
    if (withFacet) {
      // The facet goes on the first module, with the settings path relative to dir.
      DjangoFacetTypeKtUtil.createDjangoFacet(ModuleManager.getInstance(project).modules.first(), DjangoFacetConfiguration().apply {
        settingsFilePath = "site/settings.py"
        projectRootPath = dir.toString()
      })
    }
  }

  private fun strings(path: String, value: String): List<PyStringLiteralExpression> {
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath("$dir/$path")!!)!!
    return PsiTreeUtil.findChildrenOfType(file, PyStringLiteralExpression::class.java).filter { it.stringValue == value }
  }

  /**
   * first() takes the earliest match in the file: in 0002_more.py the 'blog' of the Migration
   * class comes before the one in Other.
   */
  private fun string(path: String, value: String): PyStringLiteralExpression = strings(path, value).first()

  private fun PsiElement?.label(): String? = when (this) {
    is PsiDirectory -> "dir " + virtualFile.name
    is PsiNamedElement -> name
    else -> null
  }

  /**
   * In 0002_more.py, Migration depends on an existing migration and on an unknown app, shop. Other
   * has the same field but does not extend Migration. helpers.py sits in the migrations folder but
   * is not a migration.
   */
  private val migrations = mapOf(
    "site/settings.py" to "INSTALLED_APPS = ['django.contrib.auth', 'blog.apps.BlogConfig']",
    "blog/__init__.py" to "",
    "blog/migrations/__init__.py" to "",
    "blog/migrations/0001_initial.py" to "from django.db import migrations\nclass Migration(migrations.Migration): pass",
    "blog/migrations/helpers.py" to "X = 1",
    "blog/migrations/0002_more.py" to """
      from django.db import migrations
      class Migration(migrations.Migration):
          dependencies = [('blog', '0001_initial'), ('shop', '0009_gone')]
      class Other:
          dependencies = [('blog', 'x')]
    """,
  )

  @Test
  fun `migration dependencies refer to the app and its migration file, with completion`() {
    open(true, migrations)
    // single() asserts that the app string carries exactly one reference.
    val app = string("blog/migrations/0002_more.py", "blog").references.single() as DjangoMigrationAppReference
    assertEquals("dir blog", app.resolve().label())
    // Completion offers the app labels from INSTALLED_APPS: auth from django.contrib.auth and blog
    // from blog.apps.BlogConfig.
    assertEquals(listOf("auth", "blog"), app.getVariants().map { (it as LookupElementBuilder).lookupString })

    val file = string("blog/migrations/0002_more.py", "0001_initial").references.single() as DjangoMigrationFileReference
    assertEquals("0001_initial.py", file.resolve().label())
    // Variants are the names of the migration files without .py; helpers and __init__ are not
    // among them.
    assertEquals(listOf("0001_initial", "0002_more"), file.getVariants().map { (it as LookupElementBuilder).lookupString })

    val unknown = string("blog/migrations/0002_more.py", "shop").references.single() as PsiReferenceEx
    assertNull(unknown.resolve())
    // An unknown app is reported as a warning with this message.
    assertEquals(HighlightSeverity.WARNING, unknown.getUnresolvedHighlightSeverity(null))
    assertEquals("Application 'shop' not found", unknown.getUnresolvedDescription())
    // The 'x' inside Other gets no reference at all.
    assertEquals(0, string("blog/migrations/0002_more.py", "x").references.size)

    // Renaming the target to 0003_renamed.py rewrites the string without the .py suffix.
    file.handleElementRename("0003_renamed.py")
    val text = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath("$dir/blog/migrations/0002_more.py")!!)!!.text
    assertTrue("('blog', '0003_renamed')" in text, text)
  }

  @Test
  fun `strings get Django references only in a module with the Django facet`() {
    open(false, migrations)
    // Without the facet, the same string carries no references.
    assertEquals(0, string("blog/migrations/0002_more.py", "blog").references.size)
  }

  @Test
  fun `relation fields, template names, settings and URL names refer to models, templates, packages and URL patterns`() {
    open(true, mapOf(
      "site/settings.py" to "INSTALLED_APPS = ['blog']\nROOT_URLCONF = 'site.urls'\nNAME = 'no such thing'",
      "site/urls.py" to "from django.urls import path\nurlpatterns = [path('p/<int:pk>/', detail, name='post-detail')]",
      "blog/__init__.py" to "",
      "blog/models.py" to "class Post(Model):\n    parent = ForeignKey('self')\n    up = ForeignKey('Post')\nclass Comment(Model):\n    post = ForeignKey('blog.Post')",
      "blog/templates/blog/post.html" to "<p></p>",
      "blog/views.py" to "from django.urls import reverse\ndef detail(request):\n    reverse('post-detail')\n    print('post-detail')\n    return render(request, 'blog/post.html')\n",
    ))
    // Maps each reference of the first literal with that value to its label; an unresolved
    // reference gives null.
    fun resolved(path: String, value: String) = string(path, value).references.map { it.resolve().label() }
    // 'self' resolves to the model class that contains the field, and 'blog.Post' resolves to the
    // model in that app.
    assertEquals(listOf("Post"), resolved("blog/models.py", "self"))
    assertEquals(listOf("Post"), resolved("blog/models.py", "blog.Post"))
    // The template name resolves to the file under the app's templates folder.
    assertEquals(listOf("post.html"), resolved("blog/views.py", "blog/post.html"))
    assertEquals(listOf("dir blog"), resolved("site/settings.py", "blog"))
    assertEquals(listOf("urls.py"), resolved("site/settings.py", "site.urls"))
    // A settings string that names nothing gets no reference, so the list is empty.
    assertEquals(emptyList<String>(), resolved("site/settings.py", "no such thing"))

    // Of the two 'post-detail' literals, the one passed to reverse gets a named-URL reference and
    // the printed one gets none.
    val (url, printed) = strings("blog/views.py", "post-detail").map { it.references.singleOrNull() }
    assertNull(printed)
    url as DjangoNamedUrlReference
    // Resolves to the name argument in urls.py, quotes included.
    assertEquals("'post-detail'", url.resolve()?.text)
    assertEquals(listOf("post-detail"), url.getVariants().toList())
    // Built directly with a predicate that always returns false, the same reference resolves to
    // nothing.
    assertNull(DjangoNamedUrlReference(string("blog/views.py", "post-detail")) { false }.resolve())
  }
}
