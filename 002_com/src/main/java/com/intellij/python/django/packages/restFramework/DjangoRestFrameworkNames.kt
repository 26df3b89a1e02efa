/*
 * Holds fixed names from Django REST Framework: ModelSerializer Meta options, the api_view
 * decorator, the settings module and its keys, and the standard ViewSet action methods.
 */
package com.intellij.python.django.packages.restFramework

object DjangoRestFrameworkNames { // Names specific for Django REST Framework
  /**
   * Only part of a class name, unlike the full names below, and a plain val rather than a const.
   */
  val ROUTER_CLASS_NAME_FRAGMENT = "Router"

  // Serializers
  const val MODEL_SERIALIZER_FIELDS_FIELD = "fields"
  const val MODEL_SERIALIZER_EXCLUDE_FIELD = "exclude"
  const val MODEL_SERIALIZER_READ_ONLY_FIELDS_FIELD = "read_only_fields"
  const val MODEL_SERIALIZER_EXTRA_KWARGS_FIELD = "extra_kwargs"

  const val API_VIEW = "api_view"

  // Settings
  const val SETTINGS_FILE = "rest_framework.settings"
  /**
   * Name of the project settings variable; DEFAULTS and IMPORT_STRINGS are names in the settings
   * module.
   */
  const val SETTINGS_FIELD = "REST_FRAMEWORK"
  const val SETTINGS_DEFAULTS_FIELD = "DEFAULTS"
  const val SETTINGS_IMPORT_STRINGS = "IMPORT_STRINGS"

  // ViewSets
  const val VIEWSET_LIST = "list"
  const val VIEWSET_CREATE = "create"
  const val VIEWSET_RETRIEVE = "retrieve"
  const val VIEWSET_UPDATE = "update"
  const val VIEWSET_PARTIAL_UPDATE = "partial_update"
  const val VIEWSET_DESTROY = "destroy"
}
