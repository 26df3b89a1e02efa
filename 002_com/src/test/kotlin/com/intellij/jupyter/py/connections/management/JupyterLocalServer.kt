/*
 * Starts a Jupyter notebook server process for tests and blocks until it answers, so callers can
 * use port, folder and token right after construction. contentsStatus is the probe: it is used
 * here for readiness and by tests to check that a stopped server no longer answers.
 */
package com.intellij.jupyter.py.connections.management

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path

/** Debian's python3 with the notebook package (`jupyter.python` overrides it). */
val JUPYTER_PYTHON: String = System.getProperty("jupyter.python", "/usr/bin/python3")

/** A Jupyter notebook server on loopback, serving [folder], signed with [token]. */
class JupyterLocalServer(val folder: Path, val token: String) : AutoCloseable {
  // Port 0 lets the OS pick a free port; the socket is closed at once so Jupyter can bind that
  // port.
  val port: Int = ServerSocket(0).use { it.localPort }
  private val process: Process

  init {
    // Jupyter refuses to run as root without --allow-root, so the flag is added only for that
    // user.
    val root = if (System.getProperty("user.name") == "root") listOf("--allow-root") else emptyList()
    process = ProcessBuilder(listOf(JUPYTER_PYTHON, "-m", "jupyter", "notebook", "--no-browser", "--ip=127.0.0.1", "--port=$port",
                                    "--NotebookApp.token=$token") + root)
      .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve(".jupyter.log").toFile()).start()
    // Polls every 200 ms for up to 60 seconds until the contents API answers 200; if the process
    // dies or time runs out, check throws with the server log from .jupyter.log.
    val deadline = System.currentTimeMillis() + 60_000
    while (status() != 200) {
      check(process.isAlive && System.currentTimeMillis() < deadline) { "Jupyter server did not start: ${folder.resolve(".jupyter.log").toFile().readText()}" }
      Thread.sleep(200)
    }
  }

  /** The status of GET /api/contents with the token, or -1 when nothing answers. */
  fun status(): Int = contentsStatus(URI("http://127.0.0.1:$port"), token)

  override fun close() {
    process.destroy()
    // waitFor makes close return only after the process has exited.
    process.waitFor()
  }

  companion object {
    fun contentsStatus(base: URI, token: String?): Int = try {
      (base.resolve("/api/contents").toURL().openConnection() as HttpURLConnection).run {
        token?.let { setRequestProperty("Authorization", "token $it") }
        // Reading responseCode sends the request; an IOException, such as a refused connection,
        // becomes -1 in the catch below.
        responseCode.also { disconnect() }
      }
    }
    catch (e: java.io.IOException) {
      -1
    }
  }
}
