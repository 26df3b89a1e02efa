/*
 * Checks a user-entered Jupyter server URL and classifies remote paths. verifyJupyterUrl parses
 * the text with sanitizeUrlForVerifying, picks an auth handler and builds connection settings,
 * then probes the server by fetching the root node on the IO dispatcher. Every failure leaves as a
 * VerifyJupyterUrlError carrying a localized message. suggestedKind guesses from a path's
 * extension whether it is a notebook, another known file type, or unknown.
 */
package com.intellij.jupyter.py.remote

import com.intellij.jupyter.py.JupyterRemoteBundle.message
import com.intellij.jupyter.py.remote.vfs.fileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.util.io.FileUtilRt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterAuthHandlerFinder
import org.jetbrains.plugins.notebooks.jupyter.connections.filecontentsapi.getFileNode
import org.jetbrains.plugins.notebooks.jupyter.connections.http.JupyterRestClientErrorResponseException
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import kotlin.text.Regex

internal suspend fun verifyJupyterUrl(jupyterUrl: String?): ConfiguredServerJupyterModuleConnectionSettings {
  return withContext(Dispatchers.IO) {
    try {
      val url = sanitizeUrlForVerifying(jupyterUrl)
      val (handler, cleanUrl) = JupyterAuthHandlerFinder.chooseAppropriate(url)
        ?: throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.not.jupyter"))
      val settings = ConfiguredServerJupyterModuleConnectionSettings(cleanUrl, handler)
      // The result is discarded; only the request's success shows the server answers the contents
      // API.
      getFileNode(settings.fileContentsApi, "/", false)
      settings
    }
    catch (err: VerifyJupyterUrlError) {
      // VerifyJupyterUrlError is itself a RuntimeException, so it is rethrown here before the
      // generic catch below can wrap it a second time.
      throw err
    }
    catch (err: MalformedURLException) {
      throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.malformed"), err)
    }
    catch (err: JupyterRestClientErrorResponseException) {
      throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.wrong.response", err.code, err.message ?: ""), err)
    }
    catch (err: IOException) {
      throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.connection.error"), err)
    }
    catch (err: RuntimeException) {
      // Only exceptions with attachments are logged; other runtime errors are just wrapped.
      if (err is RuntimeExceptionWithAttachments) {
        logger<VerifyJupyterUrlError>().error("Got unexpected error while verified url $jupyterUrl", err)
      }
      throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.unexpected.error"), err)
    }
  }
}

fun sanitizeUrlForVerifying(jupyterUrl: String?): URI {
  if (jupyterUrl.isNullOrBlank()) throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.empty"))
  val url = parseUrlForVerifying(jupyterUrl.trim())
  if ((url.scheme !in listOf("http", "https") || url.host.isNullOrEmpty())) {
    throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.malformed"))
  }
  return url
}

private fun parseUrlForVerifying(trimmedUrl: String): URI {
  return try {
    URI(trimmedUrl)
  }
  catch (err: MalformedURLException) {
    throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.malformed"), err)
  }
  catch (err: URISyntaxException) {
    // the scheme is already present, so prepending another one will not help
    if (Regex("^https?://").containsMatchIn(trimmedUrl)) {
      throw VerifyJupyterUrlError(message("Jupyter.remote.verify.url.malformed"), err)
    }
    parseUrlForVerifying("http://$trimmedUrl")
  }
}

internal fun JupyterRemotePath.suggestedKind(): SuggestedKind? {
  // A path without a name gets no suggested kind.
  val name = this.name ?: return null
  val ext = FileUtilRt.getExtension(name)
  val fileType = FileTypeManager.getInstance().getFileTypeByExtension(ext)
  return when {
    fileType.isJupyterLanguage -> SuggestedKind.NOTEBOOK
    // An extension with no registered file type gives null; every other known type counts as a
    // plain file.
    fileType is UnknownFileType -> null
    else -> SuggestedKind.FILE
  }
}
