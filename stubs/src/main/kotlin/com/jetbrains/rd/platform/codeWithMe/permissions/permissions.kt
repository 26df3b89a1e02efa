// Stand-in for the host (guest permission modes of a shared session): called members only.
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsMode { ReadOnly, EditFiles, FullAccess, Custom }
