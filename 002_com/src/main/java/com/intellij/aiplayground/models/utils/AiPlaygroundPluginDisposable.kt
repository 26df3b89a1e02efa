/*
 * Provides one instance per application and per project, each usable as a Disposable parent that
 * lives as long as its owner.
 */
package com.intellij.aiplayground.models.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.APP, Service.Level.PROJECT)
class AiPlaygroundPluginDisposable :  Disposable {

    /**
     * Nothing of its own to release; the platform disposes it when its application or project
     * closes.
     */
    override fun dispose() {
    }

    companion object {
        fun getInstance(): Disposable {
            return ApplicationManager.getApplication().getService(AiPlaygroundPluginDisposable::class.java)
        }

        /**
         * Returns the project-level instance, which ends with that project.
         */
        fun getInstance(project: Project): Disposable {
            return project.getService(AiPlaygroundPluginDisposable::class.java)
        }
    }
}
