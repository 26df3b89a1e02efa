// Stand-in for the host (database plug-in core, remote JDBC layer): called members only. Here the
// "remote" objects are plain adapters over the JDBC objects of this process.
package com.intellij.database.remote.jdbc

import java.rmi.RemoteException
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Time
import java.sql.Timestamp
import java.util.Calendar

interface RemoteCloseable {
  @Throws(RemoteException::class, SQLException::class) fun close()
}

interface RemoteConnection : RemoteCloseable {
  val delegate: Connection
}

interface RemoteStatement : RemoteCloseable

interface RemotePreparedStatement : RemoteStatement {
  @Throws(RemoteException::class, SQLException::class)
  fun setObject(value: Any?, info: ColumnInfo, needsEscaping: Boolean, idx: Int): RemoteCloseable?
  @Throws(RemoteException::class, SQLException::class) fun setTimestamp(idx: Int, x: Timestamp?)
  @Throws(RemoteException::class, SQLException::class) fun setTimestamp(idx: Int, x: Timestamp?, calendar: Calendar)
  @Throws(RemoteException::class, SQLException::class) fun setTime(idx: Int, x: Time?)
  @Throws(RemoteException::class, SQLException::class) fun setTime(idx: Int, x: Time?, calendar: Calendar)
}

interface RemoteResultSetMetaData {
  @Throws(RemoteException::class, SQLException::class) fun getColumnCount(): Int
  @Throws(RemoteException::class, SQLException::class) fun getColumnName(column: Int): String
  @Throws(RemoteException::class, SQLException::class) fun getColumnTypeName(column: Int): String
  @Throws(RemoteException::class, SQLException::class) fun getColumnType(column: Int): Int
}

interface RemoteResultSet : RemoteCloseable {
  @Throws(RemoteException::class, SQLException::class) fun next(): Boolean
  @Throws(RemoteException::class, SQLException::class) fun getString(column: Int): String?
  @Throws(RemoteException::class, SQLException::class) fun getObject(column: Int): Any?
  @Throws(RemoteException::class, SQLException::class) fun getMetaData(): RemoteResultSetMetaData

  class DataRetrievingOptions
}

interface RemoteClob {
  @Throws(RemoteException::class, SQLException::class) fun length(): Long
  @Throws(RemoteException::class, SQLException::class) fun getSubString(pos: Long, length: Int): String
}

/** A JDBC result set seen through the remote interface. */
class RemoteResultSetImpl(private val rs: ResultSet) : RemoteResultSet {
  override fun next(): Boolean = rs.next()
  override fun getString(column: Int): String? = rs.getString(column)
  override fun getObject(column: Int): Any? = rs.getObject(column)
  override fun close() = rs.close()
  override fun getMetaData(): RemoteResultSetMetaData = rs.metaData.let { md ->
    object : RemoteResultSetMetaData {
      override fun getColumnCount(): Int = md.columnCount
      // This stub answers with the JDBC column label, which for a column selected with AS is the
      // alias, whereas JDBC's own getColumnName gives the column's name where the driver knows it.
      override fun getColumnName(column: Int): String = md.getColumnLabel(column)
      override fun getColumnTypeName(column: Int): String = md.getColumnTypeName(column)
      override fun getColumnType(column: Int): Int = md.getColumnType(column)
    }
  }
}

/** Where a value goes: its Java class, SQL type name and type, and parameter index. */
class ColumnInfo(javaClassName: String?, typeName: String?, type: Int, index: Int)

interface JdbcInjection : java.io.Serializable {
  /** A date sent as a date only. */
  class DateInjection(date: java.util.Date) : JdbcInjection
}
