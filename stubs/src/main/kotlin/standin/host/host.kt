// Stand-in for the host (IDE platform): reads the plug-ins' META-INF/plugin.xml files and creates
// what they register, as the IDE would. Not part of the plug-ins.
package standin.host

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** What the host shows a person: notifications, messages, settings changed, files written. */
object HostLog {
  val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  fun event(text: String) {
    events += text
    println("[host] $text")
  }
}

/** One element of a plugin.xml `<extensions>` block: its full extension-point name and attributes. */
class Registration(val point: String, val attributes: Map<String, String>, val loader: ClassLoader)

/** Every registration of every META-INF/plugin.xml on the class path. */
object PluginRegistry {
  private val loader: ClassLoader get() = Thread.currentThread().contextClassLoader ?: PluginRegistry::class.java.classLoader

  val extensions: List<Registration> by lazy { read("extensions") }
  val actions: List<Registration> by lazy { read("actions") }
  val applicationListeners: List<Registration> by lazy { read("applicationListeners") }
  val projectListeners: List<Registration> by lazy { read("projectListeners") }

  private fun read(section: String): List<Registration> {
    val result = mutableListOf<Registration>()
    // Only each plugin.xml itself is read: xi:include elements and files named by depends
    // config-file stay unread, whereas IntelliJ merges them into the plugin's descriptor (the
    // latter when that dependency is present).
    for (url in loader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      for (block in root.children().filter { it.tagName == section }) {
        val ns = block.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
        fun walk(e: Element) {
          for (child in e.children()) {
            if (section == "actions" && child.tagName == "group") walk(child)
            val name = if (section == "extensions") "$ns.${child.tagName}" else child.tagName
            result += Registration(name, child.attributeMap(), loader)
          }
        }
        walk(block)
      }
    }
    return result
  }

  fun extensionsOf(point: String): List<Registration> = extensions.filter { it.point == point }

  fun serviceImplementation(level: Service.Level, serviceClass: Class<*>): Class<*>? {
    val point = if (level == Service.Level.APP) "com.intellij.applicationService" else "com.intellij.projectService"
    val reg = extensionsOf(point).firstOrNull {
      (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceClass.name
    } ?: return null
    return Class.forName(reg.attributes.getValue("serviceImplementation"), true, reg.loader)
  }

  /** Creates [cls] with the constructor the host would use: (), or its container (a project, a client session) and/or a CoroutineScope. */
  fun instantiate(cls: Class<*>, container: ComponentManager?): Any {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
    val ctor = cls.declaredConstructors.minByOrNull { it.parameterCount }!!.let { min ->
      cls.declaredConstructors.firstOrNull { c -> c.parameterTypes.all { it == CoroutineScope::class.java || it.isInstance(container) } } ?: min
    }
    ctor.isAccessible = true
    val args = ctor.parameterTypes.map {
      when (it) {
        Project::class.java -> container as Project
        // Every CoroutineScope parameter gets the container's own scope, whereas IntelliJ gives
        // each service a child scope of its own, cancelled when that service is disposed.
        CoroutineScope::class.java -> container!!.coroutineScope
        else -> if (it.isInstance(container)) container else error("cannot create $cls: constructor wants $it")
      }
    }
    return ctor.newInstance(*args.toTypedArray())
  }

  fun instantiate(reg: Registration, container: ComponentManager?): Any {
    val name = reg.attributes["implementation"] ?: reg.attributes["implementationClass"] ?: reg.attributes["instance"]
      ?: reg.attributes["class"] ?: error("${reg.point} names no class")
    return instantiate(Class.forName(name, true, reg.loader), container)
  }
}

private fun Element.children(): List<Element> =
  (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

private fun Element.attributeMap(): Map<String, String> =
  (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
