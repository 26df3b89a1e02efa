// Stand-in for the host (IDE platform, progress): called members only.
package com.intellij.openapi.progress.util


/** An indicator that others can follow: a state delegate hears its cancel. */
abstract class AbstractProgressIndicatorExBase : com.intellij.openapi.wm.ex.ProgressIndicatorEx() 
