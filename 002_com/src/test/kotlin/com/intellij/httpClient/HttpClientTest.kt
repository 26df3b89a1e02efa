/*
 * Checks which files the HTTP request index accepts, the whats-new lookup in the collection folder
 * under host.config.path, and how the websocket URL builder appends query parameters. The property
 * is cleared after each test, so the configured folder does not leak into other tests.
 */
package com.intellij.httpClient

import com.intellij.httpClient.http.request.index.HttpRequestFilesInputFilter
import com.intellij.httpClient.http.request.notification.hasWhatsNewFile
import com.intellij.httpClient.websocket.UrlRequestBuilder
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class HttpClientTest {
  @AfterEach
  fun clear() { System.clearProperty("host.config.path") }

  @Test
  fun `request files are indexed except those directly in the collection, whose whats-new file is found`(@TempDir config: Path) {
    System.setProperty("host.config.path", config.toString())
    val collection = Files.createDirectories(config.resolve("http-client/collection"))
    // Creates missing parent folders, writes "GET /" and returns the virtual file for the written
    // path.
    fun file(path: Path) = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(path.parent).let { Files.writeString(path, "GET /") })!!
    val filter = HttpRequestFilesInputFilter()
    // Request files outside the collection folder, or nested below it, are accepted. One placed
    // directly in the collection folder is rejected, and so is a .txt file.
    assertTrue(filter.acceptInput(file(config.resolve("work/api.http"))))
    assertTrue(filter.acceptInput(file(collection.resolve("nested/api.rest"))))
    assertFalse(filter.acceptInput(file(collection.resolve("api.http"))))
    assertFalse(filter.acceptInput(file(config.resolve("work/notes.txt"))))

    // There is no whats-new file until whats-new.http is created in the collection folder.
    assertFalse(hasWhatsNewFile())
    file(collection.resolve("whats-new.http"))
    assertTrue(hasWhatsNewFile())
  }

  @Test
  fun `websocket url gets its query after a question mark, none when empty`() {
    val builder = UrlRequestBuilder()
    builder.withUrl("ws://localhost:8080/chat")
    // The space is encoded as "+", parameters are joined with "&", and an empty parameter block
    // adds no "?".
    builder.withQueryParameters<Exception> { it.addParameter("room", "a b"); it.addParameter("x", "1") }
    assertEquals("ws://localhost:8080/chat?room=a+b&x=1", builder.build())

    val plain = UrlRequestBuilder().apply { withUrl("ws://h/"); withQueryParameters<Exception> { } }
    assertEquals("ws://h/", plain.build())
  }
}
