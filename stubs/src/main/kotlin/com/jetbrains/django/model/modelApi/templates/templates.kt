// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.model.modelApi.templates

/** Keys of a TEMPLATES entry in settings.py. */
enum class DjangoTemplateEngineKey { BACKEND, DIRS }
