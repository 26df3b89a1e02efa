// Stand-in for the host (SQL plug-in): called members only.
package com.intellij.sql.database

import com.intellij.database.model.RawDataSource

/** A data source made from DDL files rather than a connection. */
interface SqlDataSource : RawDataSource
