// Stand-in for the host (Django plug-in, REST framework support): called members only. The names are
// those of the REST framework's public API.
package com.intellij.python.django.packages.restFramework.ref

import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.nameResolver.FQNamesProvider

class DrfFQNamesProvider private constructor(override val isClass: Boolean, vararg names: String) : FQNamesProvider {
  override val names: Array<String> = arrayOf(*names)

  companion object {
    @JvmField val ROUTER_URLS = DrfFQNamesProvider(false, "rest_framework.routers.BaseRouter.urls")
    @JvmField val API_VIEW_DECORATOR = DrfFQNamesProvider(false, "rest_framework.decorators.api_view")
    @JvmField val ACTION_DECORATOR = DrfFQNamesProvider(false, "rest_framework.decorators.action")
    @JvmField val GENERIC_VIEW_SET_CLASS = DrfFQNamesProvider(true, "rest_framework.viewsets.GenericViewSet", "rest_framework.viewsets.ModelViewSet",
                                                              "rest_framework.viewsets.ReadOnlyModelViewSet")
  }
}

object DrfFunctionParameters {
  @JvmField val ACTION_METHODS = FunctionParameter(0, "methods")
  @JvmField val ACTION_DETAIL = FunctionParameter(1, "detail")
  @JvmField val ACTION_URL_PATH = FunctionParameter(2, "url_path")
  @JvmField val API_VIEW_HTTP_METHOD_NAMES = FunctionParameter(0, "http_method_names")
  @JvmField val AS_VIEW_ACTIONS = FunctionParameter(0, "actions")
}
