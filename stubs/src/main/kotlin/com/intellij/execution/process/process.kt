// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

/** Handles a running process: tells its listeners what it prints and when it ends. */
abstract class ProcessHandler {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<ProcessListener>()
  @Volatile
  var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) { listeners += listener }

  /** Tells the listeners that the process has started (and starts reading its output); listeners added before hear all of it. */
  open fun startNotify() {}

  open fun destroyProcess() {}

  protected fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(this, null, exitCode)) }
  }
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String?, val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<String> = Key.create("stdout")
  @JvmField val STDERR: Key<String> = Key.create("stderr")
}

/** A process started by the IDE: its output lines go to the listeners, [destroyProcess] kills it (and its children). */
open class KillableProcessHandler(val process: Process, val commandLine: String) : ProcessHandler() {
  init {
    // As the IDE does on exit, a process still running when the application ends is ended.
    Runtime.getRuntime().addShutdownHook(Thread { if (process.isAlive) { process.descendants().forEach { it.destroy() }; process.destroy() } })
    com.intellij.openapi.util.Disposer.register(com.intellij.openapi.application.ApplicationManager.getApplication()) { if (process.isAlive) destroyProcess() }
  }

  override fun startNotify() {
    super.startNotify()
    val readers = listOf(process.inputStream to ProcessOutputTypes.STDOUT, process.errorStream to ProcessOutputTypes.STDERR).map { (stream, type) ->
      Thread({
        try {
          stream.bufferedReader().lineSequence().forEach { notifyTextAvailable(it + "\n", type) }
        }
        catch (e: java.io.IOException) {
          // the process was destroyed while it printed
        }
      }, "output of $commandLine").apply { isDaemon = true; start() }
    }
    Thread({
      val code = process.waitFor()
      readers.forEach { it.join(1000) }
      notifyProcessTerminated(code)
    }, "wait for $commandLine").apply { isDaemon = true; start() }
  }

  override fun destroyProcess() {
    process.descendants().forEach { it.destroy() }
    process.destroy()
    process.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS)
  }
}

/** Reports a process's exit code when it ends. */
object ProcessTerminatedListener {
  @JvmStatic
  fun attach(handler: ProcessHandler, project: com.intellij.openapi.project.Project?) = handler.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) = standin.host.HostLog.event("process finished with exit code ${event.exitCode}")
  })
}

/** Runs a process to its end, keeping what it prints. */
class CapturingProcessHandler(private val process: Process, private val charset: java.nio.charset.Charset, val commandLine: String) {
  /** Waits at most [timeoutMs]; a process that runs longer is killed when [destroyOnTimeout]. */
  fun runProcess(timeoutMs: Int, destroyOnTimeout: Boolean): ProcessOutput {
    val stdout = StringBuilder()
    val stderr = StringBuilder()
    val readers = listOf(Thread { stdout.append(process.inputStream.bufferedReader(charset).readText()) },
                         Thread { stderr.append(process.errorStream.bufferedReader(charset).readText()) })
    readers.forEach { it.start() }
    val finished = process.waitFor(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
    if (!finished && destroyOnTimeout) process.destroyForcibly()
    readers.forEach { it.join(1000) }
    return ProcessOutput(stdout.toString(), stderr.toString(), if (finished) process.exitValue() else -1, !finished)
  }
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, isTimeout: Boolean) {
  val stdoutLines: List<String> get() = stdout.lines().filter { it.isNotEmpty() }
}
