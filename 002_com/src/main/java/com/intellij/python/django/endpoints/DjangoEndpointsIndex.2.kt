package com.intellij.python.django.endpoints

import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyCallExpression

/**
 * Each predicate checks whether the call's callee matches the Django function names listed in
 * DjangoFQNamesProvider.
 */
fun PyCallExpression.isAsView(): Boolean = NameResolverTools.isCalleeShortCut(this, DjangoFQNamesProvider.TEMPLATE_AS_VIEW_FUNCTION)

fun PyCallExpression.isInclude(): Boolean = NameResolverTools.isCalleeShortCut(this, DjangoFQNamesProvider.INCLUDE_FUNCTION)

fun PyCallExpression.isPathOrRePath(): Boolean = NameResolverTools.isCalleeShortCut(this, DjangoFQNamesProvider.URL_PATH_OR_RE_PATH_FUNCTION)
