// Stand-in for the maker's database access library (not on Maven Central): called members only.
package org.jetbrains.dekaf

/** A database product known to the library, by its code. */
class Rdbms(@JvmField val code: String)

object ClickHouse {
  @JvmField val RDBMS = Rdbms("CLICKHOUSE")
}

object Cassandra {
  @JvmField val RDBMS = Rdbms("CASSANDRA")
}
