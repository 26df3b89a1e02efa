// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django

import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.nameResolver.FQNamesProvider
import javax.swing.Icon

/** Dotted names of the Django library that the plug-in looks for. */
enum class DjangoFQNamesProvider(override val isClass: Boolean, vararg names: String) : FQNamesProvider {
  MANAGE_PY_EXECUTE_FROM_COMMAND_LINE(false, "django.core.management.execute_from_command_line"),
  MIGRATION_CLASS(true, "django.db.migrations.Migration", "django.db.migrations.migration.Migration");

  override val names: Array<String> = arrayOf(*names)
}

object DjangoIcons {
  @JvmField val Django: Icon? = null
}
