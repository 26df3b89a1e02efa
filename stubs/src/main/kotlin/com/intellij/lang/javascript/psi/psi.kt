// Stand-in for the host (JavaScript plug-in, PSI): called members only.
package com.intellij.lang.javascript.psi

/** A JavaScript or TypeScript type. */
interface JSType
