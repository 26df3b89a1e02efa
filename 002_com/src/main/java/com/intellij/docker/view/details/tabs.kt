/*
 * Models the detail tabs of a Docker node: a DockerTabManager owns the tab list and one
 * ContentManager, and each tab builds its Content on the first createContent call, then inserts it
 * at its preferred position. Dashboard tabs render a Scaffold as text into a read-only text area
 * and render it again on each refreshTab; logging tabs show a console text area, which Piped fills
 * from a pipe's output when the pipe is attached. Disposing the manager disposes the registered
 * tabs through Disposer, then the content manager.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.DockerExecPipe
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.swing.DefaultListModel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

/** The detail tabs of one Services-view node. */
class DockerTabManager(val project: Project) : Disposable {
  /**
   * Copy-on-write, so code iterating the tabs while one is added sees a fixed snapshot.
   */
  val tabs: MutableList<DockerDetailsTab<*>> = CopyOnWriteArrayList()
  val contentManager: ContentManager = ContentManager()

  /** The tabs show no help topic here, so [id] is not kept. */
  fun withHelpTopicId(id: String?): DockerTabManager = this

  fun addTab(tab: DockerDetailsTab<*>) {
    tabs += tab
    // Registered as a child disposable, so disposing the manager disposes every added tab.
    Disposer.register(this, tab)
  }

  /** Places the tab's content at the tab's preferred position, or last. */
  fun insertTabContent(tab: DockerDetailsTab<*>, content: Content) {
    // A null position appends after the current contents; e.g. with two contents present the tab
    // goes to index 2.
    contentManager.addContent(content, tab.preferredPosition ?: contentManager.contents.size)
  }

  override fun dispose() {
    // Only empties the list; the tabs themselves are disposed as Disposer children.
    tabs.clear()
    contentManager.dispose()
  }
}

/** One detail tab of a node showing [runtime]. */
abstract class DockerDetailsTab<T>(val tabManager: DockerTabManager, val runtime: T) : Disposable {
  /**
   * Null means no preference, so insertTabContent appends.
   */
  open val preferredPosition: Int? get() = null
  val project: Project get() = tabManager.project
  val contentManager: ContentManager get() = tabManager.contentManager
  /**
   * Null here; the subclasses below override it to return their created Content.
   */
  open val content: Content? get() = null

  abstract fun createContent(): Content

  override fun dispose() {}
}

/** A tab that shows a scaffold; [createContent] builds it once. */
abstract class DockerAbstractDashboardTab<T>(tabManager: DockerTabManager, runtime: T, override val preferredPosition: Int? = null) :
  DockerDetailsTab<T>(tabManager, runtime) {
  /**
   * Set once by createContent, which returns it on later calls instead of building a second
   * Content.
   */
  private var myContent: Content? = null
  /**
   * One text area for the tab's lifetime; each render replaces its text, and it is the component
   * inside the Content.
   */
  private val view = JTextArea().apply { isEditable = false }
  var scaffold: Scaffold? = null
    private set
  override val content: Content? get() = myContent

  abstract fun createScaffold(): Scaffold

  open fun onCreateContent(content: Content) {}

  /** Builds the scaffold again from the models and shows it. */
  open fun refreshTab(selected: Boolean) {
    // selected is not read here; the scaffold is built and rendered again from the current models.
    scaffold = createScaffold().also { view.text = it.render() }
  }

  /**
   * Order matters: the scaffold is rendered before the view is wrapped, and onCreateContent runs
   * last, after the Content is stored and inserted, so a subclass refresh there finds the tab
   * already placed.
   */
  override fun createContent(): Content = myContent ?: run {
    scaffold = createScaffold().also { view.text = it.render() }
    contentManager.getFactory().createContent(view, TITLE.get(), false).also {
      myContent = it
      tabManager.insertTabContent(this, it)
      onCreateContent(it)
    }
  }

  companion object {
    val TITLE: Supplier<String> = Supplier { "Dashboard" }
  }
}

/** A tab that shows a process's output. */
abstract class DockerLoggingHandlerTab<T>(manager: DockerTabManager, runtime: T, val title: String, override val preferredPosition: Int? = null) :
  DockerDetailsTab<T>(manager, runtime) {
  private var myContent: Content? = null
  protected val console = JTextArea()
  override val content: Content? get() = myContent

  /**
   * Built only once, like the dashboard tab; later calls return the stored Content.
   */
  override fun createContent(): Content = myContent ?: contentManager.getFactory().createContent(console, title, false).also {
    myContent = it
    tabManager.insertTabContent(this, it)
  }

  /** A tab fed by a pipe attached once it exists. */
  open class Piped<T>(manager: DockerTabManager, runtime: T, title: String) : DockerLoggingHandlerTab<T>(manager, runtime, title) {
    var pipe: DockerExecPipe? = null
      private set

    fun attachPipe(pipe: DockerExecPipe) {
      this.pipe = pipe
      // Shows the pipe's output so far, replacing earlier console text; nothing here appends later
      // output.
      console.text = pipe.output.toString()
    }
  }
}

class DockerContainerLogTab(manager: DockerTabManager, runtime: DockerApplicationRuntime, followsLog: Boolean, position: Int) :
  DockerLoggingHandlerTab<DockerApplicationRuntime>(manager, runtime, "Log", position)

class DockerAttachToContainerTab(manager: DockerTabManager, runtime: DockerContainerRuntime, position: Int) :
  DockerLoggingHandlerTab<DockerContainerRuntime>(manager, runtime, "Attached Console", position)

/** The containers that use a volume. */
class DockerVolumeDashboardTab(tabManager: DockerTabManager, runtime: DockerVolumeRuntime) : DockerAbstractDashboardTab<DockerVolumeRuntime>(tabManager, runtime) {
  private val myContainersModel = DefaultListModel<DockerContainerRuntime>()
  /**
   * Read from the deployment manager on each access rather than stored.
   */
  internal val myNodeSelector: ServersTreeNodeSelector get() = RemoteServersDeploymentManager.getInstance(project).nodeSelector

  override fun createScaffold(): Scaffold = Scaffold {
    segment { it.textFragment { f -> f.append(runtime.volumeId) } }
    // Each row delegates to a DockerVolumeContainerCellRenderer made for this tab.
    segment(myContainersModel) { s -> s.cellRenderer = { DockerVolumeContainerCellRenderer(this@DockerVolumeDashboardTab)(this, it) } }
  }

  override fun onCreateContent(content: Content) {
    // Cleared first, so repeated calls do not list a container twice.
    myContainersModel.clear()
    // A container qualifies when any of its mounts is named by the volume id; a null mount list
    // counts as none, and containers missing from the runtimes cache are skipped.
    runtime.agent.containers.filter { c -> c.container.mounts.orEmpty().any { it.name == runtime.volumeId } }
      .mapNotNull { runtime.context.runtimesCache.tryGetRuntimeById(it.containerId) as? DockerContainerRuntime }
      .forEach { myContainersModel.addElement(it) }
    // The scaffold built in createContent was rendered before this fill, so it is rendered again
    // with the containers.
    refreshTab(true)
  }
}

/** Where images are pulled: the image to pull is typed in. */
class ImagePullPanel(val project: Project, val runtime: DockerGroupRuntime.ImagesGroup) : Disposable {
  private val imageField = JTextField()
  /**
   * The image field is the panel's only child and also the component to focus first.
   */
  val mainPanel: JPanel = JPanel().also { it.add(imageField) }

  fun preferredFocusableComponent(): JTextField = imageField

  override fun dispose() {}
}

/**
 * Drops a "sha256:" prefix, then keeps at most 12 characters; shorter ids come back whole, e.g.
 * "sha256:abc" gives "abc".
 */
fun shortenDockerId(id: String): String = id.removePrefix("sha256:").take(12)
