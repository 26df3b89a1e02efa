/*
 * Plugs MySQL-specific property names and a socket factory class into the shared Cloud SQL proxy
 * interceptor, for MySQL connections only.
 */
package com.intellij.database.dialects.mysql

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseConnectionPoint
import com.intellij.database.dialects.base.BaseCloudSQLProxyInterceptor
import com.intellij.database.util.DbImplUtilCore

class MysqlCloudSQLProxyInterceptor : BaseCloudSQLProxyInterceptor() {
  override suspend fun checkAndAddSocketFactory(proto: DatabaseConnectionInterceptor.ProtoConnection): Boolean {
    // Passes the instance key, the socket factory key and the factory class name to the base
    // check.
    return checkParamsAndAddSocketFactory(
      proto,
      "cloudSqlInstance",
      "socketFactory",
      "com.google.cloud.sql.mysql.SocketFactory"
    )
  }

  override fun isSupported(point: DatabaseConnectionPoint): Boolean {
    // Rejects MySQL data sources whose driver resolves to MariaDB.
    return point.dbms.isMysql && !DbImplUtilCore.getDbms(point.databaseDriver).`in`(Dbms.MARIA)
  }
}
