// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.diagnostic

/** Writes to standard error; debug lines only when `host.debug` is set. */
class Logger(private val category: String) {
  /**
   * One property switches debug on for every category here, while the platform enables it per
   * category.
   */
  val isDebugEnabled: Boolean get() = System.getProperty("host.debug") != null

  val isTraceEnabled: Boolean get() = System.getProperty("host.trace") != null

  fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
  fun debug(message: String?) { if (isDebugEnabled) write("DEBUG", message, null) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String?) = write("INFO", message, null)
  fun info(message: String?, t: Throwable?) = write("INFO", message, t)
  fun warn(message: String?) = write("WARN", message, null)
  fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.message, t)
  /**
   * Errors are only printed here, unlike the platform, which reports them as IDE errors.
   */
  fun error(message: String?) = write("ERROR", message, null)
  fun error(message: String?, t: Throwable?) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.message, t)

  private fun write(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun Any.thisLogger(): Logger = Logger.getInstance(this::class.java)

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }

/** The value, or null after logging the failure. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

/** A failure reported with files attached. */
open class RuntimeExceptionWithAttachments(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
