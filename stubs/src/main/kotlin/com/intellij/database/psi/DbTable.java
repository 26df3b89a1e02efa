// Stand-in for the host (database plug-in core, PSI of data sources): called members only. In Java, so
// that Kotlin callers may call its getters by name.
package com.intellij.database.psi;

public interface DbTable extends DbElement {
}
