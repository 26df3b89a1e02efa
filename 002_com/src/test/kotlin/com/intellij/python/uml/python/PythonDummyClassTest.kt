/*
 * Checks that PythonDummyClass turns the base-class reference in "class A(Base)" into a UML node.
 * The node's name and text range come from that expression, its containing file is the one passed
 * in, and it reports no methods and no superclass expressions. Looking up a method by name throws
 * DummyUmlNodeAccessException.
 */
package com.intellij.python.uml.python

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyReferenceExpression
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class PythonDummyClassTest {
  @Test
  fun `a dummy class node shows its expression as a class without members`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("m.py"), "class A(Base): pass\n")
    val project = Host.openProject(dir.toString())
    try {
      val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath("$dir/m.py")!!) as PyFile
      // Base is the only reference expression in the file, so single() finds it.
      val base = PsiTreeUtil.findChildrenOfType(file, PyReferenceExpression::class.java).single()
      val node = PythonDummyClass(base, project, file)
      assertEquals("Base", node.name)
      assertEquals(base.textRange, node.textRange)
      assertSame(file, node.containingFile)
      // Adding the two sizes together checks that both lists are empty with a single assertion.
      assertEquals(0, node.methods.size + node.superClassExpressions.size)
      assertThrows<PythonDummyClass.DummyUmlNodeAccessException> { node.multiFindMethodByName("f", true, null) }
    }
    finally {
      Host.closeProject(project)
    }
  }
}
