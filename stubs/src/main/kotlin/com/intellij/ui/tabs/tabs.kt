// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.tabs

interface JBTabs
