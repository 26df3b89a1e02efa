/*
 * Tests Django endpoint support on one shared project. With the per-class lifecycle, openProject
 * writes the files map into a temporary folder once, opens it and adds a Django facet for
 * mysite/settings.py; all tests reuse that project until closeProject. polls/urls.py covers plain,
 * parameterised, class-based, decorated, nested-include, variable-prefix and DRF routes, so the
 * index, web structure, gutter markers and code vision can be checked against known paths and
 * methods. The cyclic test opens a second project of its own.
 */
package com.intellij.python.django.endpoints

import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkersPass
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.codeInsight.hints.codeVision.DaemonBoundCodeVisionProvider
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.facet.FacetManager
import com.intellij.httpClient.RestClientIcons
import com.intellij.icons.AllIcons
import com.intellij.microservices.ui.MicroservicesUIIcons
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.python.endpoints.PythonEndpointsIcons
import com.intellij.python.endpoints.getProjectWebStructure
import com.intellij.python.endpoints.toStringWithLeadingSlash
import com.intellij.python.django.run.DjangoServerRunConfiguration
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.django.facet.DjangoFacetConfiguration
import com.jetbrains.python.psi.PyFile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import standin.host.HostLog
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel

/** A small Django project (Django itself from the interpreter's packages), opened as the IDE opens it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DjangoEndpointsTest {
  /**
   * Assigned in openProject, because the temporary folder only arrives there as a parameter.
   */
  lateinit var folder: Path
  lateinit var project: Project

  /**
   * Keys are paths relative to the project folder; the values lose their common indentation when
   * written.
   */
  private val files = mapOf(
    "manage.py" to "import os\nos.environ.setdefault('DJANGO_SETTINGS_MODULE', 'mysite.settings')\n",
    "mysite/__init__.py" to "",
    "mysite/settings.py" to "ROOT_URLCONF = 'mysite.urls'\n",
    "mysite/urls.py" to """
      from django.urls import include, path

      urlpatterns = [
          path("polls/", include("polls.urls")),
      ]
    """,
    "polls/__init__.py" to "",
    "polls/urls.py" to """
      from django.urls import include, path, re_path
      from django.views.decorators.http import require_POST
      from . import views

      PREFIX = "x/"
      urlpatterns = [
          path("", views.index),
          path("home/", views.index),
          path("<int:pk>/", views.Detail.as_view()),
          path("vote/", require_POST(views.vote)),
          path("api/", include([re_path(r"^items/$", views.items)])),
          path(PREFIX, include([path("deep/", views.vote)])),
          path("api-view/", views.api),
          path("safe/", views.safe),
      ]
    """,
    "polls/views.py" to """
      from django.views import View
      from django.views.decorators.http import require_http_methods, require_safe
      from rest_framework.decorators import api_view

      def index(request):
          return None

      class Detail(View):
          def get(self, request, pk):
              return None

          def post(self, request, pk):
              return None

      def vote(request):
          return None

      @require_http_methods(["GET", "put"])
      def items(request):
          return None

      @api_view(["post", "HEAD"])
      def api(request):
          return None

      @require_safe
      def safe(request):
          return None
    """,
  )

  @BeforeAll
  fun openProject(@TempDir dir: Path) {
    folder = dir
    files.forEach { (path, text) ->
      Files.createDirectories(folder.resolve(path).parent)
      Files.writeString(folder.resolve(path), text.trimIndent() + "\n")
    }
    project = Host.openProject(folder.toString())
    // single() asserts that opening the folder yields exactly one module.
    val module = ModuleManager.getInstance(project).modules.single()
    // The facet is added by hand, with the settings path relative to the folder, rather than
    // relying on detection when the project opens.
    FacetManager.getInstance(module).addFacet(DjangoFacet(module, DjangoFacetConfiguration().apply { settingsFilePath = "mysite/settings.py"; projectRootPath = folder.toString() }))
  }

  @AfterAll
  fun closeProject() = Host.closeProject(project)

  private fun pyFile(path: String): PyFile =
    PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve(path).toString())!!) as PyFile

  /**
   * single{} fails if the name is missing or defined twice among the top-level functions.
   */
  private fun function(name: String) = pyFile("polls/views.py").topLevelFunctions.single { it.name == name }

  /**
   * Runs the Python line-marker pass over views.py, keeps the markers anchored on the function's
   * name, and splits merged markers into their parts, so each icon can be looked up and clicked on
   * its own.
   */
  private fun markers(name: String): List<MergeableLineMarkerInfo<*>> {
    val views = pyFile("polls/views.py")
    val anchor = function(name).nameIdentifier
    return LineMarkersPass.queryLineMarkers(views, "Python").filter { it.element == anchor }
      .flatMap { if (it is MergeableLineMarkerInfo.Merged) it.infos else listOf(it as MergeableLineMarkerInfo<*>) }
  }

  /**
   * Invokes the marker's navigation handler with a synthetic single click at (1, 1) on a label, as
   * the gutter would.
   */
  private fun click(marker: LineMarkerInfo<*>) {
    // The element type is erased in the marker's type, so the cast is unchecked; navigate needs a
    // PsiElement.
    @Suppress("UNCHECKED_CAST")
    (marker as LineMarkerInfo<PsiElement>).navigationHandler!!.navigate(MouseEvent(JLabel(), 0, 0, 0, 1, 1, 1, false), marker.element!!)
  }

  @Test
  fun `the index keeps the routes of urls files with the prefixes of their includes`() {
    // Reads every key of the endpoints index in the project; each key's router attachments carry
    // the URL prefix of a route.
    val keys = FileBasedIndex.getInstance().getAllKeys(DjangoEndpointsIndex.INDEX_ID, project)
    val prefixes = keys.flatMap { it.routerAttachments }.map { it.urlPathPrefix }.toSet()
    // The re_path inside the literal include is joined to its "api/" prefix and keeps its regex,
    // while "deep/" under the PREFIX variable is listed on its own.
    assertTrue(prefixes.containsAll(listOf("polls/", "", "home/", "<int:pk>/", "vote/", "api/", "api/^items/\$", "deep/")), prefixes.toString())
    // Checks that no unresolved piece appears in a prefix as the text "null".
    assertTrue(prefixes.none { "null" in it }, prefixes.toString())
  }

  @Test
  fun `each view has its URL paths and HTTP methods`() {
    val structure = getProjectWebStructure(project)!!
    // Resolves the single web context of an element and returns its paths, with a leading slash,
    // paired with its HTTP methods.
    fun of(element: PsiElement) = structure.resolveWebApplicationContexts(element).values.single()
      .let { c -> c.urlPaths.map { it.first.toStringWithLeadingSlash() }.toSet() to c.httpMethods }
    // index is routed twice, so it gets both paths; with no decorator, its method is GET.
    assertEquals(setOf("/polls/", "/polls/home/") to setOf("GET"), of(function("index")))
    // require_POST around vote gives POST, and the route under the PREFIX include appears as
    // /polls/deep/.
    assertEquals(setOf("/polls/vote/", "/polls/deep/") to setOf("POST"), of(function("vote")))
    // The methods of require_http_methods come out upper-cased ("put" becomes PUT), and the regex
    // ^items/$ becomes the plain path items/.
    assertEquals(setOf("/polls/api/items/") to setOf("GET", "PUT"), of(function("items")))
    assertEquals(setOf("/polls/api-view/") to setOf("POST"), of(function("api")))
    // require_safe gives GET and HEAD.
    assertEquals(setOf("/polls/safe/") to setOf("GET", "HEAD"), of(function("safe")))
    val detail = pyFile("polls/views.py").topLevelClasses.single()
    // The class-based view takes its methods from its get and post definitions plus OPTIONS, and
    // <int:pk> is shown as {pk}.
    assertEquals(setOf("/polls/{pk}/") to setOf("GET", "POST", "OPTIONS"), of(detail))
  }

  @Test
  fun `a urls file that includes itself leaves the passes working`(@TempDir dir: Path) {
    // site/urls.py includes itself under loop/ and also routes '' to index.
    mapOf("site/__init__.py" to "", "site/settings.py" to "ROOT_URLCONF = 'site.urls'", "site/views.py" to "def index(request):\n    return None",
          "site/urls.py" to "from django.urls import include, path\nfrom site.views import index\nurlpatterns = [path('loop/', include('site.urls')), path('', index)]",
    ).forEach { (path, text) -> Files.createDirectories(dir.resolve(path).parent); Files.writeString(dir.resolve(path), text + "\n") }
    // A separate project keeps the shared one unchanged; it is closed in finally even if an
    // assertion fails.
    val cyclic = Host.openProject(dir.toString())
    try {
      val module = ModuleManager.getInstance(cyclic).modules.single()
      FacetManager.getInstance(module).addFacet(DjangoFacet(module, DjangoFacetConfiguration().apply { settingsFilePath = "site/settings.py"; projectRootPath = dir.toString() }))
      val views = PsiManager.getInstance(cyclic).findFile(LocalFileSystem.getInstance().findFileByPath("$dir/site/views.py")!!) as PyFile
      // The marker pass finishes on the self-including configuration and gives one marker, for
      // index.
      assertEquals(1, LineMarkersPass.queryLineMarkers(views, "Python").size)
      val contexts = getProjectWebStructure(cyclic)!!.resolveWebApplicationContexts(views.topLevelFunctions.single()).values.single()
      // Only the direct '' route is reported; the self-include adds no further paths.
      assertEquals(listOf("/"), contexts.urlPaths.map { it.first.toStringWithLeadingSlash() })
    }
    finally {
      Host.closeProject(cyclic)
    }
  }

  @Test
  fun `gutter icons copy the path, open the HTTP client on the selected server and show the endpoints`() {
    // Registers the Endpoints tool window, so the endpoints icon has a window to show.
    ToolWindowManager.getInstance(project).registerToolWindow(RegisterToolWindowTask("Endpoints"))
    // A server run configuration on devhost:8001 is added and selected, so the HTTP client builds
    // its URLs from that host and port.
    val server = DjangoServerRunConfiguration(project, "server").apply { setHost("devhost"); port = 8001 }
    RunManager.getInstance(project).run { selectedConfiguration = RunnerAndConfigurationSettings(server).also { addConfiguration(it) } }
    // Markers keyed by icon; the set comparison below checks that exactly these four icons are
    // present.
    val byIcon = markers("items").associateBy { it.icon }
    val (copy, http, endpoints) = listOf(AllIcons.Actions.Copy, RestClientIcons.Http_requests_filetype, MicroservicesUIIcons.ToolWindowEndpoints)
    assertEquals(setOf(copy, PythonEndpointsIcons.WebStructure.BackNavigation, http, endpoints), byIcon.keys)

    click(byIcon.getValue(copy))
    assertTrue(HostLog.events.contains("copied: /polls/api/items/"), HostLog.events.toString())
    // items allows GET and PUT, so the HTTP icon logs one request for each method.
    click(byIcon.getValue(http))
    click(byIcon.getValue(endpoints))
    assertTrue(HostLog.events.contains("http client request: GET http://devhost:8001/polls/api/items/"), HostLog.events.toString())
    assertTrue(HostLog.events.contains("http client request: PUT http://devhost:8001/polls/api/items/"), HostLog.events.toString())
    // The endpoints view entry names the module, which is the project folder's name, followed by
    // the path.
    assertTrue(HostLog.events.contains("endpoints shown: module: ${folder.fileName} /polls/api/items/"), HostLog.events.toString())
    // The copy click also records a usage event with the gutter marker as its origin.
    assertTrue(HostLog.events.any { it.startsWith("usage: python.web.structure/copy.path.to.clipboard.clicked origin=GUTTER_LINE_MARKER") })
  }

  @Test
  fun `code vision shows the path and a click goes back to the route, through a popup when there are two`() {
    val views = pyFile("polls/views.py")
    // Code vision is computed against an editor, so one is created over the document of views.py.
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(views.virtualFile)!!, project)
    // Each entry is keyed by the source text from the start of its range up to the first '(': the
    // decorator line for items, the class header for Detail.
    val entries = DaemonBoundCodeVisionProvider.computeAll(editor, views).map { (range, entry) ->
      views.text.substring(range.startOffset).substringBefore("(") to (entry as ClickableTextCodeVisionEntry).text
    }.toSet()
    // index has two paths, so its entry shows a single summarised label marked with ▾ instead of
    // one path.
    assertTrue(entries.containsAll(listOf("@require_http_methods" to "/polls/api/items/", "class Detail" to "/polls/{pk}/", "def index" to "▾ /polls/*/")), entries.toString())
    // Clicking the items entry navigates back to its route; the event logs the path of urls.py and
    // the offset of the re_path( call.
    DaemonBoundCodeVisionProvider.computeAll(editor, views).map { it.second as ClickableTextCodeVisionEntry }
      .single { it.text == "/polls/api/items/" }.onClick(null, editor)
    val urls = pyFile("polls/urls.py")
    assertTrue(HostLog.events.contains("navigated: ${urls.virtualFile.path}:${urls.text.indexOf("re_path(")}"), HostLog.events.toString())

    // Back navigation from index has two targets, so it opens a popup listing each path with its
    // file and module.
    click(markers("index").single { it.icon == PythonEndpointsIcons.WebStructure.BackNavigation })
    assertTrue(HostLog.events.last().startsWith("popup: /polls/ urls.py polls.urls | /polls/home/ urls.py polls.urls"), HostLog.events.last())
  }
}
