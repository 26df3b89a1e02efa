// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python

import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.projectRoots.Sdk

/** A parameter of a library function: its position and its keyword name. */
open class FunctionParameter(val position: Int, val name: String)

object PythonFunctionParameters {
  /** `os.environ.setdefault(key, failobj)` */
  @JvmField val ENV_SET_DEFAULT_KEY = FunctionParameter(0, "key")
  @JvmField val ENV_SET_DEFAULT_FAILOBJ = FunctionParameter(1, "failobj")
}

/**
 * The host's helper scripts, run by [com.jetbrains.python.run.PythonTask]: here each is the
 * python command line that does the helper's work.
 */
enum class PythonHelper(vararg val pythonArgs: String) {
  /** Creates a project: `<name> <dir>`. */
  DJANGO_PROJECT_CREATOR("-m", "django", "startproject"),
}

/** One installed package of an SDK. */
class PyPackage(val name: String, val version: String)

object PyPsiPackageUtil {
  @JvmStatic
  fun findPackage(packages: List<PyPackage>?, name: String): PyPackage? = packages?.firstOrNull { it.name.equals(name, ignoreCase = true) }
}

object PythonStringUtil {
  /** The text after the last [separator]. */
  @JvmStatic
  fun getLastSuffix(text: String, separator: String): String = text.substringAfterLast(separator)
}

class PythonModuleTypeBase private constructor() : ModuleType<Any>("PYTHON_MODULE") {
  companion object {
    private val instance = PythonModuleTypeBase()
    @JvmStatic
    fun getInstance(): PythonModuleTypeBase = instance
  }
}

/** A reference from a string literal to what its text names. */
abstract class PyStringLiteralReference(element: com.jetbrains.python.psi.StringLiteralExpression) :
  com.intellij.psi.PsiReferenceBase<com.jetbrains.python.psi.StringLiteralExpression>(element)
