package com.intellij.database

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.DasType
import com.intellij.database.model.DataType
import com.intellij.database.model.ObjectKind
import com.intellij.util.containers.JBIterable
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.sql.Connection
import java.sql.DriverManager

/** The PostgreSQL server that .ci/run starts on 127.0.0.1 (port from db.test.pg.port or DB_TEST_PG_PORT, default 55432). */
object TestPg {
  val url: String
    get() = "jdbc:postgresql://127.0.0.1:" +
            (System.getProperty("db.test.pg.port") ?: System.getenv("DB_TEST_PG_PORT") ?: "55432") + "/postgres"

  /** A connection as user postgres; the test is skipped when no server listens. */
  fun connect(): Connection {
    val c = runCatching { DriverManager.getConnection(url, "postgres", "") }
    assumeTrue(c.isSuccess) { "no PostgreSQL server at $url: ${c.exceptionOrNull()}" }
    return c.getOrThrow()
  }
}

/** A model object for tests: a kind, a name and children. */
open class Obj(override val kind: ObjectKind, override val name: String, vararg children: Obj) : DasObject {
  override var dasParent: DasObject? = null
  val children: List<Obj> = children.toList().onEach { it.dasParent = this }
  override fun getDasChildren(kind: ObjectKind?): JBIterable<out DasObject> =
    JBIterable.from(children).filter { kind == null || it.kind == kind }
}

class Arg(name: String, type: String, override val argumentDirection: DasArgument.Direction = DasArgument.Direction.IN) :
  Obj(ObjectKind.ARGUMENT, name), DasArgument {
  override val dasType: DasType = object : DasType {
    override val specification: String = type
    override fun toDataType(): DataType = DataType(type)
  }
}

class Routine(name: String, override val arguments: List<DasArgument>, override val returnArgument: DasArgument?) :
  Obj(ObjectKind.ROUTINE, name), DasRoutine {
  override val routineKind: DasRoutine.Kind = DasRoutine.Kind.FUNCTION
}

/**
 * A model object of interface [cls] whose getters answer from [props] ("name" for getName or
 * isName); other default methods run as written.
 */
fun <T> modelProxy(cls: Class<T>, vararg props: kotlin.Pair<String, Any?>): T {
  val map = props.toMap()
  return cls.cast(java.lang.reflect.Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, m, args ->
    val key = m.name.removePrefix("get").removePrefix("is").replaceFirstChar { it.lowercase() }
    when {
      m.name == "toString" -> map["name"].toString()
      m.name == "equals" -> proxy === args[0]
      m.name == "hashCode" -> System.identityHashCode(proxy)
      key in map -> map[key].let { if (it is Function1<*, *>) (it as (Any?) -> Any?)(args?.firstOrNull()) else it }
      m.isDefault -> java.lang.reflect.InvocationHandler.invokeDefault(proxy, m, *(args ?: emptyArray()))
      else -> throw UnsupportedOperationException(m.name)
    }
  })
}
