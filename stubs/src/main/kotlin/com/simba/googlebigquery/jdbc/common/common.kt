// Stand-in for the Simba BigQuery JDBC driver (not on Maven Central): the result-set metadata that
// the BigQuery helper reads by reflection. Called members only.
package com.simba.googlebigquery.jdbc.common

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.sql.ResultSetMetaData

/** Metadata of a result: the driver's column metadata objects and the column type names (1-based columns). */
class SResultSetMetaData(private val m_columnMetaData: List<Any?>, typeNames: List<String>) : ResultSetMetaData by typesOnly(typeNames)

private fun typesOnly(typeNames: List<String>): ResultSetMetaData {
  val handler = InvocationHandler { _, m, args ->
    when (m.name) {
      "getColumnCount" -> typeNames.size
      "getColumnTypeName" -> typeNames[(args[0] as Int) - 1]
      else -> throw java.sql.SQLFeatureNotSupportedException(m.name)
    }
  }
  return Proxy.newProxyInstance(ResultSetMetaData::class.java.classLoader, arrayOf(ResultSetMetaData::class.java), handler) as ResultSetMetaData
}
