// Stand-in for the host (HTML support): called members only.
package com.intellij.lang.html

import com.intellij.lang.Language

object HTMLLanguage : Language("HTML", null, "html", "htm")
