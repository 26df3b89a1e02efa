// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.projectRoots

/** An interpreter or JDK set up in the IDE: its name and home path. */
class Sdk(val name: String, val homePath: String?)
