/*
 * On a theme change, finds which of bokeh, plotly and seaborn the notebook's Python file imports
 * at top level and, for each one, runs a bundled Python script in the kernel and then calls the
 * theme function it defines with the dark flag.
 */
package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.PyImportStatementBase
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeChangedEvent
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.ThemeChangedListener
import kotlin.io.readBytes
import kotlin.text.Charsets

class PythonThemeChangedListener : ThemeChangedListener {
    /**
     * As a getter, it rereads all three resources on each access; a missing one makes the !!
     * throw.
     */
    private val patches: Collection<Pair<String, String>>
        get() = arrayOf("bokeh", "plotly", "seaborn").map { name ->
             name to javaClass.getResource("$name.py")!!.readBytes().toString(Charsets.UTF_8)
        }

    override fun themeChanged(event: JupyterThemeChangedEvent) {
        val editor = event.editor
        val project = editor.project ?: return
        val session = event.session ?: return
        val darcula = if (event.isDarcula) "True" else "False"
        val infoText = runReadAction {
            val file = editor.virtualFile ?: return@runReadAction null
            val psi = PsiManager.getInstance(project).findViewProvider(file) ?: return@runReadAction null
            val psiFile = psi.allFiles.firstOrNull { it.language.isKindOf(PythonLanguage.INSTANCE) } ?: return@runReadAction null
            // Only direct children of the file are taken, so imports nested inside blocks are
            // missed.
            val imports = PsiTreeUtil.getChildrenOfType(psiFile, PyImportStatementBase::class.java) ?: return@runReadAction null
            val importedModules = imports.flatMap { it.fullyQualifiedObjectNames }
            importedModules.joinToString("\n")
        } ?: return

        // Substring match: importing plotly.express gives the line "plotly.express", which
        // contains "plotly", so that patch runs.
        val patchesToApply = patches.filter { (module, _) -> module in infoText }
        for ((module, code) in patchesToApply) {
            // Runs before the call below, which invokes the function this script defines and then
            // deletes its name.
            session.execute(code, {}, emptyList(), true)
            val funName = "__jb_set_theme_$module"
            session.execute("""
                $funName($darcula) 
                del $funName
                """.trimIndent(), {}, emptyList(), true)
        }
    }
}
