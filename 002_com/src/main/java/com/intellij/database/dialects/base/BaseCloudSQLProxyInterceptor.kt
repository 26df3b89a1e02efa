package com.intellij.database.dialects.base

import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseConnectionPoint

/**
 * Connects through the Google Cloud SQL socket factory: when the connection names a Cloud SQL
 * instance, the driver is told which socket factory class to use.
 */
abstract class BaseCloudSQLProxyInterceptor : DatabaseConnectionInterceptor {
  /** Adds the socket factory to [proto] when it applies; true when it was added. */
  abstract suspend fun checkAndAddSocketFactory(proto: DatabaseConnectionInterceptor.ProtoConnection): Boolean

  abstract fun isSupported(point: DatabaseConnectionPoint): Boolean

  override suspend fun intercept(proto: DatabaseConnectionInterceptor.ProtoConnection, silent: Boolean): DatabaseConnectionInterceptor.ProtoConnection? {
    if (!isSupported(proto.connectionPoint)) return null
    return if (checkAndAddSocketFactory(proto)) proto else null
  }

  /** When [instanceKey] is set, sets [socketFactoryKey] to [factoryClass] unless the user set it already. */
  protected fun checkParamsAndAddSocketFactory(proto: DatabaseConnectionInterceptor.ProtoConnection,
                                               instanceKey: String,
                                               socketFactoryKey: String,
                                               factoryClass: String): Boolean {
    val props = proto.connectionProperties
    if (props.getProperty(instanceKey).isNullOrBlank()) return false
    if (props.getProperty(socketFactoryKey).isNullOrBlank()) props.setProperty(socketFactoryKey, factoryClass)
    return true
  }
}
