/*
 * Sets a module's SDK through a modifiable root model that is then committed, packaged as a
 * no-argument function object.
 */
package com.intellij.python.django.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager

/**
 * Updates SDK in modifiable model and commits it
 */
internal class ModuleSdkSetter(private val module: Module, private val projectCreationSdk: Sdk) : () -> Unit {
  override fun invoke() {
    ModuleRootManager.getInstance(module).modifiableModel.apply {
      sdk = projectCreationSdk
      // Changes on the modifiable model reach the module only once committed.
      commit()
    }
  }
}
