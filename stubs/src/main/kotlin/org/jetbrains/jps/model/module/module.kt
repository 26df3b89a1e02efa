// Stand-in for the host (IDE platform, project model): called members only.
package org.jetbrains.jps.model.module

interface JpsModuleSourceRootType<P>
