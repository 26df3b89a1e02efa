/*
 * Builds a java.io.File from the content root's path and the templates path held in the ref,
 * without creating anything.
 */
package com.intellij.python.django.model

import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun DjangoProjectCreatorAndConfigurator.templatesFolderFile(
  contentRoot: VirtualFile,
  templatesFolderPath: Ref.ObjectRef<String>,
) = File(contentRoot.path, templatesFolderPath.element)
