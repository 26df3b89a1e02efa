/*
 * Tests content hashes for archive entries used by shared indexes, the JSON statistics dump of an
 * index export, and the provenance listener extension. The hash test derives the expected bytes
 * from the archive id in ArchiveNameCache, the entry's file name and its CRC32. It then shows that
 * changing the archive's bytes changes both the id and the hash.
 */
package com.intellij.indexing.shared

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.mcp.listeners.ProvenanceToolCallListener
import com.intellij.httpClient.http.request.HttpRequestFileType
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatisticsDumper
import com.intellij.indexing.shared.platform.hash.ArchiveNameCache
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexCrcArchiveHash
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.JarFileSystem
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SharedIndexesTest {
  /**
   * Writes each name and text pair as a zip entry in the given order, then returns the same path.
   */
  private fun zip(path: Path, vararg entries: Pair<String, String>): Path = path.also {
    ZipOutputStream(Files.newOutputStream(it)).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
  }

  @Test
  fun `archive entries hash as archive id, name and crc, the id recomputed once the archive changes`(@TempDir dir: Path) {
    // "empty" is a zero-length entry and gets no hash.
    val archive = zip(dir.resolve("lib.jar"), "a/X.class" to "x", "empty" to "")
    val provider = SharedIndexContentHashProvider.EP_NAME.extensionList.single()
    assertSame(SharedIndexCrcArchiveHash, provider.getInfo())
    val entry = IndexedFile(JarFileSystem.getInstance().findEntry(archive, "a/X.class")!!)
    val archiveId = service<ArchiveNameCache>().getOrComputeValue(LocalFileSystem.getInstance().findFileByNioFile(archive)!!)
    // The expected hash input is "<archiveId>:X.class:<crc>". It uses the bare file name, not
    // a/X.class, and the CRC32 of the single byte "x".
    val crc = CRC32().apply { update("x".toByteArray()) }.value
    assertArrayEquals(IndexedHashesSupport.calculateIndexedHash(entry, "$archiveId:X.class:$crc".toByteArray()), provider.computeHash(entry))
    assertNull(provider.computeHash(IndexedFile(JarFileSystem.getInstance().findEntry(archive, "empty")!!)))
    // The archive file itself is not an entry, so it gets no hash either.
    assertNull(provider.computeHash(IndexedFile(LocalFileSystem.getInstance().findFileByNioFile(archive)!!)))

    // Overwriting the archive with other.jar's bytes, which hold the same X.class plus an extra
    // entry, gives a new archive id. The entry's hash then changes although its own content did
    // not.
    val before = provider.computeHash(entry)
    val other = Files.readAllBytes(zip(dir.resolve("other.jar"), "a/X.class" to "x", "b" to "more"))
    LocalFileSystem.getInstance().findFileByNioFile(archive)!!.setBinaryContent(other)
    assertNotEquals(archiveId, service<ArchiveNameCache>().getOrComputeValue(LocalFileSystem.getInstance().findFileByNioFile(archive)!!))
    assertTrue(!before.contentEquals(provider.computeHash(entry)))
  }

  @Test
  fun `export statistics are logged and written as json in the indexing diagnostic folder`(@TempDir config: Path) {
    // The dump is read back from log/indexing-diagnostic, which sits beside the configured
    // "config" folder rather than inside it. The property is cleared in finally, so it is reset
    // even if an assertion fails.
    System.setProperty("host.config.path", config.resolve("config").toString())
    try {
      val stats = IndexExportStatistics().apply {
        indexingTimeMs.set(65_000); indexSizeBytes.set(3 * 1024 * 1024)
        fbIndexToNumberOfIndexedFiles[ID.create<Any, Any>("idIndex")] = 10
        fbIndexToNumberOfIndexedFiles[ID.create<Any, Any>("todo")] = 10
        emptyFbiIndexes += ID.create<Any, Any>("todo")
        fileTypeToNumberOfIndexedFiles[HttpRequestFileType] = 4
      }
      IndexExportStatisticsDumper.dumpStatistics("chunk-1", stats)
      val written = Files.list(config.resolve("log/indexing-diagnostic")).use { it.toList() }.single()
      assertTrue(written.fileName.toString().startsWith("shared-indexes-export-stats-"))
      val json = ObjectMapper().readTree(written.toFile())
      assertEquals(65_000, json["indexingTimeMs"].asLong())
      assertEquals(10, json["fbIndexToNumberOfIndexedFiles"]["todo"].asInt())
      // The file type is keyed by its name, HTTP.
      assertEquals(4, json["fileTypeToNumberOfIndexedFiles"]["HTTP"].asInt())
    }
    finally {
      System.clearProperty("host.config.path")
    }
  }

  @Test
  fun `provenance provider hands out the project's tool-call listener`(@TempDir dir: Path) {
    // Opens a real project so the listener can be compared with that project's ToolCallListener
    // instance, then closes it.
    val project = Host.openProject(dir.toString())
    val listener = ProvenanceListenerProvider.EP_NAME.extensionList.single().createListener(project, project.coroutineScope)
    assertSame(ProvenanceToolCallListener.getInstance(project), listener)
    Host.closeProject(project)
  }
}
