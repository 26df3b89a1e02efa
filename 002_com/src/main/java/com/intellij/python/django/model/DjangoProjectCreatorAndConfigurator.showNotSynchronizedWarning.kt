package com.intellij.python.django.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.Messages
import com.jetbrains.django.ui.DjangoBundle

/**
 * Modal warning: the not-synchronized text is the body, the cannot-patch text the title.
 */
fun showNotSynchronizedWarning(module: Module) {
  Messages.showWarningDialog(module.project, DjangoBundle.message("django.remote.project.not.synchronized"),
                             DjangoBundle.message("django.cant.patch.created.project"))
}
