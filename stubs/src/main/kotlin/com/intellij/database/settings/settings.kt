// Stand-in for the host (database plug-in core, settings): called members only.
package com.intellij.database.settings

/** The application's database settings; the result page holds 500 rows by default. */
class DatabaseSettings {
  var pageSize: Int = 500
  var isLimitPageSize: Boolean = true

  companion object {
    private val settings = DatabaseSettings()
    @JvmStatic fun getSettings(): DatabaseSettings = settings
  }
}
