/*
 * Indexes non-test Python files, storing for each routing-related variable one RouterChangeset key
 * with no value. The indexer collects named variables from imports and top-level assignments, asks
 * routerResolver which of them are router constructions, and calls the findMappings and
 * findHttpHandlers hooks for attachments and handlers. Only variables found by one of these steps
 * become keys. The base hooks return empty maps, so without overrides only router assignments are
 * indexed.
 */
package com.intellij.python.endpoints

import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ScalarIndexExtension
import com.intellij.util.io.KeyDescriptor
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFromImportStatement
import com.jetbrains.python.psi.PyImportElement
import com.jetbrains.python.psi.PyTargetExpression
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class RouterIndex(private val routerResolver: RouterResolver) : ScalarIndexExtension<RouterChangeset>() {

  /**
   * Only the name prefix is checked, so test_api.py is skipped while api_test.py is indexed.
   */
  private fun isTestFile(file: PyFile): Boolean {
    return file.name.startsWith("test_")
  }

  override fun getIndexer(): DataIndexer<RouterChangeset, Void, FileContent> {
    return DataIndexer { inputData ->
      val file = inputData.psiFile
      if (file !is PyFile) return@DataIndexer emptyMap<RouterChangeset, Void>()
      if (isTestFile(file)) return@DataIndexer emptyMap<RouterChangeset, Void>()

      val variables = resolveVariables(file)
      val routers = resolveRouters(variables)
      val attachments = findMappings(file, variables)
      val handlers = findHttpHandlers(file, variables)

      // A variable is also kept when any attachment list refers to its objectUID, so a router with
      // no router call, attachments or handlers of its own still gets a key.
      val interestedVariables = variables.values
        .filter { variable ->
          variable.objectUID in routers || variable.objectUID in attachments || variable.objectUID in handlers ||
          attachments.any { (_, variableAttachments) -> variableAttachments.any { attachment -> attachment.objectUID == variable.objectUID }}
        }

      // The index is scalar, so each key is paired with null, and a variable with no router gets a
      // null router field.
      interestedVariables
        .associate {
          RouterChangeset(
            it.objectUID,
            it.pyElement.toPsiFileAnchor(),
            routers[it.objectUID],
            attachments[it.objectUID] ?: emptyList(),
            handlers[it.objectUID] ?: emptyList()
          ) to null
        }
    }
  }

  open fun findHttpHandlers(file: PyFile, variables: Map<String, Variable>): Map<ObjectUID, List<HttpHandler>> = emptyMap()

  private fun resolveRouters(variables: Map<String, Variable>) =
    variables.mapNotNull { (_, od) ->
      val value = (od.pyElement as? PyTargetExpression)?.findAssignedValue() as? PyCallExpression
      val router = value?.let { call -> routerResolver.dumbResolve(call) }
      router?.let {
        od.objectUID to router
      }
    }.toMap()

  private fun resolveVariables(file: PyFile): Map<String, Variable> {
    // Later puts replace earlier ones, so a top-level assignment shadows an import of the same
    // name, and a plain import shadows a from-import.
    return buildMap {
      file.fromImports
        .filterNot { it.isStarImport }
        .flatMap { fromImport: PyFromImportStatement ->
          fromImport.importElements.mapNotNull { processImportElement(it) }
        }
        .forEach { (k, v) -> put(k, v) }

      file.importTargets
        .mapNotNull { processImportElement(it) }
        .forEach { (k, v) -> put(k, v) }

      // Names bound by import elements are left out here because processImportElement has already
      // added or rejected them.
      file.topLevelAttributes
        ?.filter { it.name != null && it.parent !is PyImportElement }
        ?.forEach { put(it.name!!, Variable(ObjectUID(it.name!!), it)) }
    }
  }

  open fun findMappings(
    file: PyFile,
    variables: Map<String, Variable>
  ): Map<ObjectUID, List<RouterAttachment>> = emptyMap()

  // Only imports whose visible name starts with a non-uppercase character are treated as variables
  private fun processImportElement(pyImportElement: PyImportElement): Pair<String, Variable>? {
    val name = pyImportElement.visibleName
    if (name.isNullOrEmpty()) return null
    if (name.first().isUpperCase()) return null

    // For an aliased import such as import x as app, the variable is anchored to the alias element
    // instead of the whole import element.
    return name to Variable(ObjectUID(name), pyImportElement.asNameElement ?: pyImportElement)
  }

  override fun getInputFilter(): DefaultFileTypeSpecificInputFilter {
    return object : DefaultFileTypeSpecificInputFilter(PythonFileType.INSTANCE) {}
  }

  override fun getKeyDescriptor(): KeyDescriptor<RouterChangeset> {
    return RouterChangeset.KEY_DESCRIPTOR
  }

  override fun dependsOnFileContent(): Boolean {
    return true
  }

  override fun getVersion(): Int {
    // This number must be raised whenever the stored keys change, so that data indexed earlier is
    // rebuilt.
    return 15
  }

}
