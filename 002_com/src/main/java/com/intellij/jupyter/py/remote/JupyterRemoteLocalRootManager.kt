/*
 * Holds the process-wide local directory used by remote Jupyter subsystems and notifies listeners
 * when it is replaced. In normal runs getLocalRoot fixes a default under the IDE system path on
 * first use. In unit-test mode it fails unless updateLocalRoot set a path first. Handlers added
 * through onLocalRootChange stay registered until their parent disposable is disposed.
 */
package com.intellij.jupyter.py.remote

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.EventDispatcher
import org.jetbrains.annotations.TestOnly
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.EventListener
import java.util.concurrent.atomic.AtomicReference

object JupyterRemoteLocalRootManager {
  private val currentLocalRoot = AtomicReference<Path?>()

  private val localRootChangeDispatcher = EventDispatcher.create(OnLocalRootChange::class.java)

  fun getLocalRoot(): Path {
    currentLocalRoot.get()?.let { return it }
    // Tests must not silently share the default directory, so a missing root is an error here.
    return if (ApplicationManager.getApplication().isUnitTestMode) {
      throw IllegalStateException("Local root for remote Jupyter subsystems must be specified explicitly when running in unit-test mode. " +
                                  "Otherwise, it would reuse files from $defaultLocalRoot")
    }
    else {
      // The first call caches the default, so later calls return the same path.
      defaultLocalRoot.also { currentLocalRoot.set(it) }
    }
  }

  private interface OnLocalRootChange : EventListener, (Path) -> Unit

  private val defaultLocalRoot: Path
    get() = Paths.get(PathManager.getSystemPath(), "jupyterRemote").toAbsolutePath()

  fun onLocalRootChange(parentDisposable: Disposable = ApplicationManager.getApplication(), handler: (Path) -> Unit) {
    localRootChangeDispatcher.addListener(object : OnLocalRootChange {
      override fun invoke(newRoot: Path) {
        handler(newRoot)
      }
    }, parentDisposable)
  }

  @TestOnly
  fun updateLocalRoot(path: Path?) {
    // Before the root switches, unsaved documents of backed notebook files are reloaded from disk
    // on the UI thread, which drops their pending edits.
    ApplicationManager.getApplication().invokeAndWait {
      FileDocumentManager.getInstance().run {
        unsavedDocuments.forEach {
          if (BackedNotebookVirtualFile.isBacked(getFile(it))) {
            reloadFromDisk(it)
          }
        }
      }
    }
    currentLocalRoot.set(path)
    // Setting null clears the root without notifying anyone; the next getLocalRoot then falls back
    // to the default, or throws in tests.
    if (path != null) {
      localRootChangeDispatcher.multicaster(path)
    }
  }
}
