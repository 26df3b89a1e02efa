// Stand-in for the Simba BigQuery JDBC driver (not on Maven Central): a column's metadata with its
// nested field schemas (maps of name, type, mode and fields). Called members only.
package com.simba.googlebigquery.googlebigquery.dataengine.metadata

class BQColumnMetadata(private val nestedTypes: List<Map<String, Any?>>) {
  fun getNestedTypes(): List<Map<String, Any?>> = nestedTypes
}
