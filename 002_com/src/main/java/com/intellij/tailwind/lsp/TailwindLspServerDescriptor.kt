package com.intellij.tailwind.lsp

import com.intellij.lsp.api.LspServerDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The Tailwind CSS language server for the content root [root]. */
class TailwindLspServerDescriptor(project: Project, val root: VirtualFile) : LspServerDescriptor(project, "Tailwind CSS", root)
