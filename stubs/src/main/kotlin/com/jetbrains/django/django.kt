// Stand-in for the host (Django plug-in): called members only. The names are those of Django's public API.
package com.jetbrains.django

import com.intellij.openapi.util.IconLoader
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.nameResolver.FQNamesProvider
import javax.swing.Icon

enum class DjangoFQNamesProvider(override val isClass: Boolean, vararg names: String) : FQNamesProvider {
  TEMPLATE_AS_VIEW_FUNCTION(false, "django.views.generic.base.View.as_view"),
  INCLUDE_FUNCTION(false, "django.urls.include", "django.urls.conf.include", "django.conf.urls.include"),
  URL_PATH_OR_RE_PATH_FUNCTION(false, "django.urls.path", "django.urls.conf.path", "django.urls.re_path", "django.urls.conf.re_path"),
  ROUTER_REGISTER(false, "rest_framework.routers.BaseRouter.register"),
  REQUIRE_HTTP_METHODS(false, "django.views.decorators.http.require_http_methods"),
  REQUIRE_GET(false, "django.views.decorators.http.require_GET"),
  REQUIRE_POST(false, "django.views.decorators.http.require_POST"),
  REQUIRE_SAFE(false, "django.views.decorators.http.require_safe");

  override val names: Array<String> = arrayOf(*names)
}

/** Parameters of Django's URL functions (positions counted without `self`). */
object DjangoFunctionParams {
  @JvmField val URL_ROUTE = FunctionParameter(0, "route")
  @JvmField val URL_VIEW = FunctionParameter(1, "view")
  @JvmField val INCLUDE_ARG = FunctionParameter(0, "arg")
  @JvmField val ROUTER_REGISTER_PREFIX = FunctionParameter(0, "prefix")
  @JvmField val ROUTER_REGISTER_VIEWSET = FunctionParameter(1, "viewset")
  @JvmField val REQUIRE_HTTP_METHODS_REQUEST_METHOD_LIST = FunctionParameter(0, "request_method_list")
}

object DjangoIcons {
  @JvmField
  val Django: Icon = IconLoader.getIcon("/icons/django.svg", DjangoIcons::class.java)
}
