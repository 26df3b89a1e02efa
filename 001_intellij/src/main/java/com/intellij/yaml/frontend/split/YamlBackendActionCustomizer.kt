/*
 * Supplies the YAML file type to the frontend speculative action call strategy customization
 * through its overridden fileTypes property.
 */
package com.intellij.yaml.frontend.split

import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rdclient.actions.base.FrontendSpeculativeActionCallStrategyCustomization
import org.jetbrains.yaml.YAMLFileType

internal class YamlBackendActionCustomizer: FrontendSpeculativeActionCallStrategyCustomization() {
  /**
   * The getter builds a new one-element set on every read, holding only YAMLFileType.YML.
   */
  override val fileTypes: Set<FileType>
    get() = setOf(YAMLFileType.YML)
}
