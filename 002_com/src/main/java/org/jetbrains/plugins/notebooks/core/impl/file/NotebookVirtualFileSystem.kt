/*
 * Exposes Jupyter notebooks as virtual files under the "notebook" protocol. Each one is backed by
 * an origin file found first on the remote Jupyter file system and then on the local file system.
 * A notebook is parsed from the origin's open document text or its bytes and cached by origin file
 * id in a soft-value map; once its notebook reports a change, it is also held in a modified map. A
 * separate Caffeine cache keeps short-lived index-only notebooks, which are dropped when a real
 * notebook is built for the same origin and announced as deleted when evicted. The nested save
 * listener writes modified notebooks back, first syncing them from an edited origin JSON document.
 */
package org.jetbrains.plugins.notebooks.core.impl.file

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl
import com.intellij.pom.core.impl.PomModelImpl
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.ContainerUtil

import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import org.jetbrains.annotations.TestOnly
import org.jetbrains.plugins.notebooks.jupyter.NotebookMetadataLanguageProvider
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterCreateFileAction
import org.jetbrains.plugins.notebooks.jupyter.editor.NOTEBOOK_VIRTUAL_FILE_KEY
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterChangeListener
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.NotebookChanged
import org.jetbrains.plugins.notebooks.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import org.jetbrains.plugins.notebooks.jupyter.remote.vfs.JupyterRemoteFileSystem
import org.jetbrains.plugins.notebooks.jupyter.remote.vfs.JupyterRemoteVirtualFile

/**
 * Most structural operations throw; deletion only clears modified state, and only when the
 * propagator asks for it.
 */
class NotebookVirtualFileSystem : VirtualFileSystem() {

  // region VirtualFileSystem implementation
  override fun getProtocol(): String = "notebook"

  /**
   * Notebook files are writable; their changes reach disk through
   * NotebookFileEditorChangePropagator.writeFile.
   */
  override fun isReadOnly(): Boolean = false

  /**
   * Copy-on-write list, so adding or removing a listener never disturbs a reader iterating over
   * it.
   */
  private val vfsListeners: MutableList<VirtualFileListener> = ContainerUtil.createLockFreeCopyOnWriteList()

  override fun addVirtualFileListener(listener: VirtualFileListener) {
    vfsListeners.add(listener)
  }

  override fun removeVirtualFileListener(listener: VirtualFileListener) {
    vfsListeners.remove(listener)
  }

  /**
   * Nothing to refresh: content always comes from the origin file at creation time.
   */
  override fun refresh(asynchronous: Boolean) {}

  /**
   * Lookup order matters: a path known to the remote Jupyter file system wins over a local one.
   * The result is null when neither system knows the path or when the origin content cannot be
   * parsed as a notebook.
   */
  override fun findFileByPath(path: String): NotebookVirtualFile? {
    val backFile: VirtualFile = JupyterRemoteFileSystem.getInstance().findFileByPath(path)
                                ?: LocalFileSystem.getInstance().findFileByPath(path)
                                ?: return null

    return getOrCreateNotebookFile(backFile)
  }

  /**
   * No separate refresh step exists, so this is plain lookup.
   */
  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  // endregion

  // region Files cache
  // Buffering files like any other virtual file system is not convenient because the unit of path-based access is the origin
  // file, but the actual file exposed by Jupyter VFS is notebook. Every code that has a path knows...
  // - the path where the origin file resides OR
  // - the fully qualified file of the origin file via VirtualFile reference

  // To consistently handle references to different files that point to the same origin file we exploit VirtualFileImpl.id and index
  // notebooks by the id of their origin file.

  private fun getOrCreateNotebookFile(file: VirtualFile): NotebookVirtualFile? {
    // Origin files must implement VirtualFileWithId; any other file makes this cast throw
    // ClassCastException.
    val id = (file as VirtualFileWithId).id
    // Drop the index-only notebook file built for the same origin file
    indexFileCache.invalidate(id)
    // If we have already modified a file but lost it from the file cache, we return the modified file
    val modifiedFix = modifiedFiles[id]
    // modifiedFiles holds strong references, so a notebook with unsaved edits survives even after
    // the soft-value fileCache has dropped it.
    if (modifiedFix != null) {
      return modifiedFix
    }
    // Set only inside the compute lambda, so afterwards it tells whether this call built the file
    // or found it already cached.
    var generatedFile: NotebookVirtualFile? = null
    // A null result from the lambda records no mapping, so an origin that failed to parse is tried
    // again on the next lookup.
    val returnedFile = fileCache.computeIfAbsent(id) {
      // Runs before reading, so an empty origin is first filled from the template and then parses
      // as that template notebook.
      setNotebookTemplateContent(file)
      // Unsaved text in an open origin document is preferred over disk bytes. Reading the document
      // needs a read action.
      val notebookContentReader = ReadAction.compute<Reader, Throwable> {
        file.getCachedDocumentContent()?.let { StringReader(it) }
        ?: InputStreamReader(file.inputStream, Charsets.UTF_8)
      }
      // A parse failure ends the lambda with null, leaving the cache untouched.
      val notebook = notebookContentReader.use { JupyterNotebookBase.tryCreateJupyterNotebook(it).getOrNull() }
                     ?: return@computeIfAbsent null
      NotebookVirtualFile(file, notebook).also { notebookVirtualFile ->
        generatedFile = notebookVirtualFile
      }
    }
    if (returnedFile != null) {
      // Runs for cached files as well as new ones, so the language is refreshed on every lookup.
      NotebookMetadataLanguageProvider.Utils.setNotebookLanguage(returnedFile, returnedFile.notebook.language)
    }

    // Only the creating call attaches the change listener and the user data, so a cached file
    // never gets a second listener.
    if (returnedFile === generatedFile && returnedFile != null) {
      // Any NotebookChanged event pins the file in modifiedFiles, which makes the save listener
      // write it later.
      returnedFile.notebook.listeners.changeListeners.addListener(JupyterChangeListener { event ->
        if (event is NotebookChanged) markModified(returnedFile)
      })

      // associating Notebook virtual file with the origin
      file.putUserData(NOTEBOOK_VIRTUAL_FILE_KEY, BackedNotebookVirtualFile(returnedFile))
    }

    return returnedFile
  }

  /**
   * Sets the content for a notebook file using a template if the file is empty.
   *
   * @param file The virtual file for which the notebook template content will be set.
   */
  private fun setNotebookTemplateContent(file: VirtualFile) {
    // Only zero-length origins get the template; files with any content are left as they are.
    if (file.length == 0L) {
      val fileTemplateManager = FileTemplateManager.getDefaultInstance()
      val template = fileTemplateManager.getInternalTemplate("Jupyter Notebook")
      val templateContent = file.getTemplateContent(template)

      // setBinaryContent changes the file system, so it must run in a write action.
      WriteAction.run<Throwable> {
        file.setBinaryContent(templateContent.toByteArray(Charsets.UTF_8))
      }
    }
  }

  /**
   * Retrieves the content of a file based on the provided template.
   *
   * @receiver The virtual file for which the template content will be retrieved.
   * @param template The template used to generate the file content.
   * @return A string representing the content of the file where project-related information is inserted.
   */
  private fun VirtualFile.getTemplateContent(template: FileTemplate): String {
    // When no project can be guessed, the directory stays null and only the application-level
    // default properties are used.
    val project = ProjectUtil.guessProjectForFile(this)
    val directory = runReadAction { project?.psiDirectory(this) }
    val attributes = if (project != null) {
      FileTemplateManager.getInstance(project).defaultProperties ?: FileTemplateManager.getDefaultInstance().defaultProperties
    } else {
      FileTemplateManager.getDefaultInstance().defaultProperties
    }
    val templateValues = JupyterCreateFileAction.createTemplateValues(directory)
    // Values from JupyterCreateFileAction overwrite default properties that share the same key.
    for ((key, value) in templateValues) {
      attributes[key] = value
    }

    return template.getText(attributes)
  }

  private fun VirtualFile.getCachedDocumentContent(): String? {
    val fileDocumentManager = FileDocumentManager.getInstance()
    val document = fileDocumentManager.getDocument(this) ?: return null
    // A partial preview does not hold the whole file, so null sends the caller back to the full
    // input stream.
    if (fileDocumentManager.isPartialPreviewOfALargeFile(document)) {
      return null
    }
    return document.text
  }

  /**
   * Index files never enter fileCache or modifiedFiles and get no change listener. They exist only
   * for indexing and live until getOrCreateNotebookFile invalidates them or the cache evicts them.
   */
  fun getOrCreateIndexFile(backFile: VirtualFileImpl): NotebookVirtualFile {
    val cachedFile = indexFileCache.getIfPresent(backFile.id)
    if (cachedFile != null) {
      return cachedFile
    }
    val indexFile = buildIndexFile(backFile)
    indexFileCache.put(backFile.id, indexFile)
    return indexFile
  }

  private fun buildIndexFile(backFile: VirtualFileImpl): NotebookVirtualFile {
    val notebookContentReader = ReadAction.compute<Reader, Throwable> {
      backFile.getCachedDocumentContent()?.let { StringReader(it) }
      ?: InputStreamReader(backFile.inputStream, Charsets.UTF_8)
    }
    // Unparseable content falls back to an empty notebook built for schema version 5, 9, so
    // building an index file never fails on bad JSON.
    val notebook = notebookContentReader.use { JupyterNotebookBase.tryCreateJupyterNotebook(it).getOrNull() }
                   ?: JupyterNotebookBase.createEmptyJupyterNotebook(JupyterNotebookSchemaVersion(5, 9))
    return NotebookVirtualFile(backFile, notebook)
  }

  /**
   * Returns null when the notebook was never loaded or the soft reference was cleared;
   * modifiedFiles is not consulted here.
   */
  internal fun getCached(file: VirtualFileWithId): BackedNotebookVirtualFile? =
    fileCache[file.id]?.let { BackedNotebookVirtualFile(it) }

  /**
   * Keyed by origin file id, the same key that fileCache uses.
   */
  private fun markModified(notebookVirtualFile: NotebookVirtualFile) {
    modifiedFiles[(notebookVirtualFile.originFile as VirtualFileWithId).id] = notebookVirtualFile
  }

  internal fun markUnmodified(notebookVirtualFile: NotebookVirtualFile) {
    modifiedFiles.remove((notebookVirtualFile.originFile as VirtualFileWithId).id)
  }

  /**
   * The wrapped file must be a NotebookVirtualFile, or the cast throws.
   */
  internal fun markUnmodified(notebookVirtualFile: BackedNotebookVirtualFile) {
    markUnmodified(notebookVirtualFile.virtualFile as NotebookVirtualFile)
  }

  internal fun isModified(notebookVirtualFile: NotebookVirtualFile): Boolean =
    modifiedFiles.containsKey((notebookVirtualFile.originFile as VirtualFileWithId).id)

  @TestOnly
  fun getAllLoadedFiles(): Collection<NotebookVirtualFile> = fileCache.values.toList()

  @TestOnly
  fun markAllUnmodified() {
    modifiedFiles.clear()
  }

  // Notebook files with unsaved changes, keyed by the id of their origin file.
  private val modifiedFiles = ConcurrentHashMap<Int, NotebookVirtualFile>()

  /**
   * Soft values let the garbage collector reclaim unmodified notebooks under memory pressure.
   */
  internal val fileCache: ConcurrentMap<Int, NotebookVirtualFile> = ContainerUtil.createConcurrentSoftValueMap()

  /**
   * Entries expire five minutes after last access or once the total weight passes 300 * 1024 =
   * 307200. Caffeine calls the eviction listener only for such evictions, not for the explicit
   * invalidate in getOrCreateNotebookFile, so replacing an index file with a real notebook
   * publishes no delete event.
   */
  private var indexFileCache: Cache<Int, NotebookVirtualFile> = Caffeine.newBuilder()
    .expireAfterAccess(Duration.ofMinutes(5))
    .softValues()
    .weigher<Int, NotebookVirtualFile>(::indexFileCacheWeight)
    .maximumWeight(300 * 1024L)
    .executor(AppExecutorUtil.getAppExecutorService())
    .evictionListener<Int, NotebookVirtualFile> { _, value, _ ->
      value ?: return@evictionListener
      // Evicted index files are announced as deleted
      launchBackground {
        // Publishing VFS change events needs a write action. The same delete event is sent to both
        // before and after, with the background block's receiver as requestor.
        writeAction {
          with(ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)) {
            before(listOf(VFileDeleteEvent(this@launchBackground, value)))
            after(listOf(VFileDeleteEvent(this@launchBackground, value)))
          }
        }
      }
    }
    .build()

  /**
   * Shared by every unsupported operation below.
   */
  private val NOT_IMPLEMENTED_REASON: String = "Makes no sense for Notebook file system"

  // endregion

  // region File operations
  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile =
    throw NotImplementedError("The operation is not implemented: $NOT_IMPLEMENTED_REASON")

  /**
   * Notebook files follow their origin file, so moving, copying, renaming or creating through this
   * system always throws NotImplementedError.
   */
  override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
    throw NotImplementedError("The operation is not implemented: $NOT_IMPLEMENTED_REASON")
  }

  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
    throw NotImplementedError("The operation is not implemented: $NOT_IMPLEMENTED_REASON")
  }

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
    throw NotImplementedError("The operation is not implemented: $NOT_IMPLEMENTED_REASON")

  /**
   * Deletion is accepted only from NotebookOriginToSourceChangePropagator. It removes the modified
   * entry under the id of the deleted file's origin (the key markModified uses) so that no pending
   * save remains. Any other requestor only gets an error logged, and nothing is removed.
   */
  override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
    if (requestor is NotebookOriginToSourceChangePropagator) {
      modifiedFiles.remove(((vFile as NotebookVirtualFile).originFile as VirtualFileWithId).id)
    } else {
      LOG.error("Notebook virtual files should be deleted only on origin file deletion")
    }
  }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile =
    throw NotImplementedError("The operation is not implemented: $NOT_IMPLEMENTED_REASON")

  // endregion

  // region Notebook file flush and save API
  class NotebookFileEditorChangePropagator : FileDocumentManagerListener {

    /**
     * Writes every loaded notebook file that is modified itself or whose origin file is modified.
     */
    override fun beforeAllDocumentsSaving() {
      val fileDocumentManager = FileDocumentManager.getInstance()
      val notebookVirtualFileSystem = getNotebookVirtualFileSystem()
      // Iterates only the notebooks still held by the soft-value cache.
      notebookVirtualFileSystem.fileCache.values.forEach { notebookVirtualFile ->
        if (isFileOrOriginModified(notebookVirtualFileSystem,
                                   fileDocumentManager,
                                   notebookVirtualFile)) {
          // getCachedDocument does not load a document, so notebooks that were never opened as
          // documents are skipped.
          fileDocumentManager.getCachedDocument(notebookVirtualFile)?.let { document ->
            writeFile(fileDocumentManager, notebookVirtualFile, document as DocumentEx)
          }
        }
      }
    }

    override fun beforeAnyDocumentSaving(document: Document, explicit: Boolean) {
      val fileDocumentManager = FileDocumentManager.getInstance()
      // The early return means no notebook is saved through this path unless the implementation
      // class is present.
      if (fileDocumentManager !is FileDocumentManagerImpl) {
        // saveDocument(document, explicit) below is only available on the implementation
        Logger.getInstance(NotebookFileEditorChangePropagator::class.java).warn("Expected to get FileDocumentManagerImpl, but got $fileDocumentManager")
        return
      }
      val file = fileDocumentManager.getFile(document) ?: return
      // Invalid files, such as deleted ones, are ignored.
      if (!file.isValid) return

      // A notebook document is written only when it or its origin counts as modified.
      if (file is NotebookVirtualFile) {
        if (isFileOrOriginModified(getNotebookVirtualFileSystem(), fileDocumentManager, file)) {
          writeFile(fileDocumentManager, file, document as DocumentEx)
        }
      } else {
        // Saving an origin file also saves the document of its loaded notebook file
        if (file is VirtualFileWithId) {
          // No loaded notebook for this origin means there is nothing extra to save.
          val notebookFile = getNotebookVirtualFileSystem().fileCache[file.id] ?: return
          // Guards against a cache entry built from a different origin file that has the same id.
          if (notebookFile.originFile != file) return
          val notebookDocument = fileDocumentManager.getDocument(notebookFile) ?: return
          // Saving the notebook document fires this listener again for that document, and the
          // notebook branch then writes it if it is modified.
          fileDocumentManager.saveDocument(notebookDocument, explicit)
        }
      }
    }

    // Example: a local origin edited in the editor while the notebook is unchanged gives true. The
    // same edit on a JupyterRemoteVirtualFile gives false, unless the notebook itself is marked
    // modified.
    private fun isFileOrOriginModified(notebookVirtualFileSystem: NotebookVirtualFileSystem,
                                       fileDocumentManager: FileDocumentManager,
                                       file: NotebookVirtualFile): Boolean =
      notebookVirtualFileSystem.isModified(file) || (
        fileDocumentManager.isFileModified(file.originFile) &&
        // a modified remote origin file does not count
        file.originFile !is JupyterRemoteVirtualFile
        )

    /**
     * Parses [jsonDocument] and propagates the resulting notebook into [sourceDocument] of [notebookVirtualFile].
     */
    private fun propagateChangesFromJsonDocument(notebookVirtualFile: BackedNotebookVirtualFile, sourceDocument: DocumentEx, jsonDocument: Document) {
      // With no project it returns silently. getOrThrow raises on invalid JSON, and writeFile
      // catches and logs that error.
      val originFile = notebookVirtualFile.getOriginFile()
      val project = ProjectLocator.getInstance().guessProjectForFile(originFile) ?: return
      val updatedNotebook = JupyterNotebookBase.tryCreateJupyterNotebook(jsonDocument.text).getOrThrow()
      propagateChange(originFile, notebookVirtualFile, sourceDocument, project, updatedNotebook)
    }

    // Steps run in order: sync from the edited origin document, flush the notebook, then align
    // modification stamps so that neither document still looks unsaved.
    private fun writeFile(fileDocumentManager: FileDocumentManager, notebookVirtualFile: NotebookVirtualFile, document: DocumentEx) {
      try {
        WriteAction.run<Throwable> {
          // The file may have become invalid between the modification check and this write action.
          if (!notebookVirtualFile.isValid) return@run
          // Non-null only when a local origin document was modified and is a DocumentEx. Only that
          // document's stamp is adjusted afterwards.
          val updatedOriginDocument: DocumentEx? =
            if (!fileDocumentManager.isFileModified(notebookVirtualFile.getOriginFile())) {
              null
            }
            else if (notebookVirtualFile.getOriginFile() is JupyterRemoteVirtualFile) {
              // Remote origin files are not synced from their JSON document
              null
            }
            else {
              val originDocument = fileDocumentManager.getDocument(notebookVirtualFile.originFile)
              if (originDocument is DocumentEx) {
                propagateChangesFromJsonDocument(BackedNotebookVirtualFile(notebookVirtualFile), document, originDocument)
                originDocument
              }
              else null
            }
          // The flush runs under the PSI modification guard, and the notebook document then takes
          // the file's stamp so that it reads as saved.
          PomModelImpl.guardPsiModificationsIn<Throwable> {
            notebookVirtualFile.flush()
            document.modificationStamp = notebookVirtualFile.modificationStamp
          }
          // Runs after the flush so the origin document takes the origin file's current stamp.
          updatedOriginDocument?.let {
            it.modificationStamp = notebookVirtualFile.originFile.modificationStamp
          }
        }
      }
      catch (ex: Exception) {
        // Errors are logged instead of rethrown, so one failing notebook does not stop
        // beforeAllDocumentsSaving from writing the others.
        Logger.getInstance(NotebookFileEditorChangePropagator::class.java).error(ex)
      }
    }
  }
  // endregion

  companion object {
    private val LOG: Logger = thisLogger()

    /**
     * Looked up by the "notebook" protocol; the cast throws if another file system is registered
     * under that protocol.
     */
    fun getNotebookVirtualFileSystem(): NotebookVirtualFileSystem =
      VirtualFileManager.getInstance().getFileSystem("notebook") as NotebookVirtualFileSystem
  }
}
