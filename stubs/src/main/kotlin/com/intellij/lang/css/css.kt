// Stand-in for the host (CSS plug-in): called members only.
package com.intellij.lang.css

import com.intellij.lang.Language

object CSSLanguage : Language("CSS", null, "css")
