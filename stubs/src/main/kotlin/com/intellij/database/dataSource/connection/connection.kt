// Stand-in for the host (database plug-in core, connections): called members only.
package com.intellij.database.dataSource.connection

/** What a connection is opened for. */
enum class DGDepartment { CONSOLE, INTROSPECTION, TEXT_SEARCH }
