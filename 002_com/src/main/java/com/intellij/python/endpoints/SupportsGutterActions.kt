/*
 * Lets an element report whether it has gutter actions.
 */
package com.intellij.python.endpoints

interface SupportsGutterActions {
  fun hasGutterActions(): Boolean
}
