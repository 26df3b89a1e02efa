/*
 * Checks that the direct-file reference resolver provider accepts an element only when it is an
 * XML attribute value in a project whose package.json lists next as a dependency. It also checks
 * that the resolver it builds keeps the exact element and resolve context it was given.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.config.JSDirectFileReferenceResolverProvider
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.frameworks.nextjs.references.NextJsDirectFileReferenceResolver
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttributeValue
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class NextJsPathReferenceResolverProviderTest {
  @Test
  fun `only attribute values of a Next_js project get the Next_js path resolver`(@TempDir next: Path, @TempDir plain: Path) {
    // Two temp dirs: one lists next among its dependencies, the other only react. Both have a
    // package.json, so the provider must read the dependencies and not just find the file.
    Files.writeString(next.resolve("package.json"), """{"dependencies": {"next": "14.0.0"}}""")
    Files.writeString(plain.resolve("package.json"), """{"dependencies": {"react": "18.0.0"}}""")
    // A minimal attribute value whose project root is dir and whose value is a route-like path.
    fun attribute(dir: Path) = object : XmlAttributeValue {
      override val project = Project("p", dir.toString())
      override val value = "/about"
    }
    // single() fails unless exactly one provider is registered.
    val provider = JSDirectFileReferenceResolverProvider.EP_NAME.extensionList.single()
    val inNext = attribute(next)
    assertTrue(provider.accept(inNext))
    assertFalse(provider.accept(attribute(plain)))
    // Same project as inNext but not an attribute value, so it is rejected: the element kind
    // matters as well as the project.
    assertFalse(provider.accept(object : PsiElement { override val project = inNext.project }))
    val context = JSImportResolveContext()
    val resolver = provider.provideResolver(inNext, context) as NextJsDirectFileReferenceResolver
    // Identity checks, so the resolver must keep the given instances rather than copies.
    assertSame(inNext, resolver.element)
    assertSame(context, resolver.resolveContext)
  }
}
