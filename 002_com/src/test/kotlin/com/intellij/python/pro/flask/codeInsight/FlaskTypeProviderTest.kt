/*
 * Checks that the type providers registered under "Pythonid.typeProvider" give types to Flask's
 * request global, to Flask.jinja_env and to Flask-SQLAlchemy objects. The test writes a small
 * Python package tree into a temporary directory and opens it as a project. For each element it
 * asks the providers in list order and keeps the first non-null answer. Each answer is turned into
 * a qualified class name, with " (class)" added for a class-definition type, so one string checks
 * both which class it is and whether it is the class itself or an instance. The project is closed
 * in a finally block.
 */
package com.intellij.python.pro.flask.codeInsight

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyTypeProvider
import com.jetbrains.python.psi.types.TypeEvalContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class FlaskTypeProviderTest {
  /**
   * JUnit injects a fresh temporary directory for each test before it runs, and the project root
   * is placed there.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * Maps relative paths to Python sources, each holding only the names the assertions look up;
   * app.py imports SQLAlchemy under the alias SA and also defines a local request and an unrelated
   * other.
   */
  private val files = mapOf(
    "flask/__init__.py" to "",
    "flask/wrappers.py" to "class Request: pass",
    "flask/templating.py" to "class Environment: pass",
    "flask/globals.py" to "request = LocalProxy()\nsession = LocalProxy()",
    "flask/app.py" to "class Flask:\n    def jinja_env(self): pass",
    "flask_sqlalchemy/__init__.py" to "class SQLAlchemy:\n    Model = make_model()\n\nclass Other:\n    Model = None",
    "sqlalchemy/orm/__init__.py" to "class DeclarativeMeta(type): pass",
    "app.py" to "from flask_sqlalchemy import SQLAlchemy as SA\ndb = SA(app)\nrequest = None\nother = make()",
  )

  @Test
  fun `Flask globals, jinja_env and Flask-SQLAlchemy get their types`() {
    // Parent directories are created first because Files.writeString fails when they are missing;
    // the empty flask/__init__.py makes flask a package.
    files.forEach { (path, text) -> Files.createDirectories(dir.resolve(path).parent); Files.writeString(dir.resolve(path), text) }
    val project = Host.openProject(dir.toString())
    try {
      // List order matters, because typeOf takes the answer of the first provider that returns a
      // non-null Ref.
      val providers = ExtensionPointName<PyTypeProvider>("Pythonid.typeProvider").extensionList
      // findFileByPath gives null when the file system cannot see the file, and the !! then
      // throws.
      fun file(path: String) = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath("$dir/$path")!!) as PyFile
      // first throws NoSuchElementException when no target with that name exists in the file.
      fun target(path: String, name: String) = PsiTreeUtil.findChildrenOfType(file(path), PyTargetExpression::class.java).first { it.name == name }
      fun typeOf(element: PsiElement): String? {
        // A provider that has no answer returns a null Ref, and the search moves on; a non-null
        // Ref ends the search even if it holds null.
        val type = providers.firstNotNullOfOrNull { it.getReferenceType(element, TypeEvalContext.codeAnalysis(project, null), null) }?.get()
        // The cast throws ClassCastException if a provider answers with a type that is not a class
        // type.
        return (type as PyClassType?)?.let { it.pyClass.qualifiedName + if (it.isDefinition) " (class)" else "" }
      }

      assertEquals("flask.wrappers.Request", typeOf(target("flask/globals.py", "request")))
      // Only the request defined in flask/globals.py is typed; a local variable with the same name
      // in app.py gets nothing.
      assertNull(typeOf(target("app.py", "request")))
      // jinja_env is the only function in flask/app.py, so single() finds it.
      assertEquals("flask.templating.Environment", typeOf(PsiTreeUtil.findChildrenOfType(file("flask/app.py"), PyFunction::class.java).single()))
      assertEquals("flask_sqlalchemy.SQLAlchemy", typeOf(target("app.py", "db")))
      assertNull(typeOf(target("app.py", "other")))
      // The first Model target is the one inside SQLAlchemy, and its type is the DeclarativeMeta
      // class itself rather than an instance.
      assertEquals("sqlalchemy.orm.DeclarativeMeta (class)", typeOf(target("flask_sqlalchemy/__init__.py", "Model")))
      // The last target in the file is Other.Model; the same name in a different class gets no
      // type.
      assertNull(typeOf(PsiTreeUtil.findChildrenOfType(file("flask_sqlalchemy/__init__.py"), PyTargetExpression::class.java).last()))
    }
    finally {
      Host.closeProject(project)
    }
  }
}
