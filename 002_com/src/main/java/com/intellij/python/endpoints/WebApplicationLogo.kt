package com.intellij.python.endpoints

import com.jetbrains.django.DjangoIcons
import javax.swing.Icon

/** The framework logo shown beside a web application. */
enum class WebApplicationLogo(val icon: Icon) {
  APP_NEUTRAL(PythonEndpointsIcons.WebApplication),
  APP_DJANGO(DjangoIcons.Django),
}
