// Stand-in for the host (database plug-in core, SQL script run configurations): called members only.
package com.intellij.database.console.runConfiguration

class DatabaseScriptRunConfigurationOptions {
  /** Where a script runs: a data source by id and, when given, a namespace path in it. */
  data class Target(val dataSourceId: String?, val namespace: String?)
}
