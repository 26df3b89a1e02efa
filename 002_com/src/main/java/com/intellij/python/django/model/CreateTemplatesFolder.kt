package com.intellij.python.django.model

import com.intellij.openapi.vfs.VfsUtil
import kotlin.jvm.internal.Ref

/**
 * Creates the directory at the path held in the ref if it does not already exist.
 */
suspend fun DjangoProjectCreatorAndConfigurator.createTemplatesFolder(
  templatesFolderPath: Ref.ObjectRef<String>,
) = VfsUtil.createDirectoryIfMissing(templatesFolderPath.element)
