/*
 * Serves localized Docker Compose strings through one shared DynamicBundle, looked up by property
 * key with optional format arguments.
 */
package com.intellij.docker.composeFile.i18n;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class DockerComposeBundle extends DynamicBundle {
  @NonNls
  private static final String BUNDLE = "resources.DockerComposeBundle";
  /**
   * Created eagerly, and the private constructor blocks other instances, so both static methods
   * use this one bundle.
   */
  private static final DockerComposeBundle INSTANCE = new DockerComposeBundle();

  private DockerComposeBundle() {
    super(BUNDLE);
  }

  @NotNull
  @Nls
  public static String message(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
    // Unlike message, this returns a supplier that looks up the text only when its get method is
    // called.
    return INSTANCE.getLazyMessage(key, params);
  }
}
