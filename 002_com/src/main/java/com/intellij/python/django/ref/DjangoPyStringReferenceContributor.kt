/*
 * Registers the plugin's reference providers for Python string literals with the platform. Each
 * provider is wrapped in a DjangoFacetAwareReferenceProvider, and every wrapped provider is
 * registered against the same PY_STRING_PATTERN. The providers cover views, templates, settings,
 * app names, relations, field names, forms, admin fields, REST framework views, serializers and
 * settings, migration dependencies, model methods and named URLs. Adding a provider only needs one
 * more call in the registration list.
 */
package com.intellij.python.django.ref

import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.python.django.codeInsight.djangoForms.DjangoFormsReferenceProvider
import com.intellij.python.django.model.applications.DjangoAppNameRefProvider
import com.intellij.python.django.model.fieldsAsArguments.DjangoFieldNamesReferenceProvider
import com.intellij.python.django.model.modelApi.templates.DjangoTemplateReferenceInjector
import com.intellij.python.django.packages.restFramework.ref.DrfSerializerFieldReferenceProvider
import com.intellij.python.django.packages.restFramework.ref.DrfSettingsReferenceProvider
import com.intellij.python.django.packages.restFramework.ref.DrfViewMethodReferenceProvider
import com.intellij.python.django.ref.admin.DjangoAdminFieldReferenceProvider
import com.intellij.python.django.ref.migration.DjangoMigrationDependencyReferenceProvider
import com.intellij.python.django.ref.modelMethod.DjangoMethodReferenceProvider
import com.jetbrains.django.ref.ViewMethodReferenceProvider

class DjangoPyStringReferenceContributor : PsiReferenceContributor() {
  /**
   * Registers fifteen providers, one call each, in the order listed.
   */
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registerDjangoAwarePyStringReferenceProvider(registrar, ViewMethodReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoTemplateReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoSettingsPyReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoAppNameRefProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoRelationsReferenceProvider())
    // Providers written without parentheses are Kotlin objects, so one shared instance is wrapped;
    // the others get a new instance at each registration.
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoFieldNamesReferenceProvider)
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoFormsReferenceProvider)
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoTemplateReferenceInjector)
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoAdminFieldReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DrfViewMethodReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DrfSerializerFieldReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DrfSettingsReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoMigrationDependencyReferenceProvider())
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoMethodReferenceProvider())
    // Provides the DjangoNamedUrlReference links from URL-name strings to URL definitions.
    registerDjangoAwarePyStringReferenceProvider(registrar, DjangoNamedUrlReferenceProvider())
  }

  private fun registerDjangoAwarePyStringReferenceProvider(registrar: PsiReferenceRegistrar, provider: PsiReferenceProvider) {
    // Every provider is registered through the wrapper and never directly.
    registrar.registerReferenceProvider(PY_STRING_PATTERN, DjangoFacetAwareReferenceProvider(provider))
  }
}
