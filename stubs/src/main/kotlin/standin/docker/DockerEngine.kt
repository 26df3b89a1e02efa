// Stand-in for the Docker engine (a server that can't run here): docker-java's DockerClient and the
// commands that the plug-ins call, over an in-memory set of containers, images, volumes and
// networks. Resources are kept as the engine's own JSON objects ("Id", "Names", "RepoTags", ...);
// the start and tests fill them (`-Ddocker.standin.engines=FILE`, or DockerEngines.get(name)).
package standin.docker

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.ExecCreateCmdResponse
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.command.InspectVolumeResponse
import com.github.dockerjava.api.command.ListVolumesResponse
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Container
import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.EventType
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.Image
import com.github.dockerjava.api.model.Network
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import standin.host.HostLog
import java.io.File
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

typealias Json = MutableMap<String, Any?>

class DockerEngine(val name: String) {
  val containers: MutableList<Json> = CopyOnWriteArrayList()
  val images: MutableList<Json> = CopyOnWriteArrayList()
  val volumes: MutableList<Json> = CopyOnWriteArrayList()
  val networks: MutableList<Json> = CopyOnWriteArrayList()
  /** Every exec created: container id and command. */
  val execs: MutableList<Pair<String, List<String>>> = CopyOnWriteArrayList()
  private val listeners = CopyOnWriteArrayList<ResultCallback<Event>>()

  fun addImage(id: String, vararg repoTags: String, labels: Map<String, String> = emptyMap(), parentId: String = ""): Json =
    json("Id" to id, "RepoTags" to repoTags.toList(), "Labels" to labels, "ParentId" to parentId).also { images += it }

  /**
   * [mounts] as `docker run -v` takes them (`volume`, `volume:/path` or `/host/path:/path`), [ports] as `-p` does
   * (`[ip:]hostPort:containerPort[/protocol]`); both are kept in the container's host config.
   */
  fun addContainer(id: String, name: String, imageId: String, running: Boolean = true, labels: Map<String, String> = emptyMap(),
                   env: List<String> = emptyList(), mounts: List<String> = emptyList(), ports: List<String> = emptyList()): Json =
    json("Id" to id, "Names" to listOf("/$name"), "ImageID" to imageId, "Image" to imageId,
         "State" to if (running) "running" else "exited", "Status" to if (running) "Up 1 minute" else "Exited (0)",
         "Labels" to labels, "Env" to env, "Mounts" to mounts.map { mount ->
           val source = mount.substringBefore(':')
           mapOf("Type" to if (source.startsWith("/")) "bind" else "volume", "Name" to source.takeUnless { it.startsWith("/") },
                 "Source" to source, "Destination" to mount.substringAfter(':', "").ifEmpty { null })
         },
         "HostConfig" to mapOf("Binds" to mounts.filter { it.substringAfter(':', "").isNotEmpty() },
                               "PortBindings" to Ports(*ports.map { PortBinding.parse(it) }.toTypedArray()).toPrimitive())).also { containers += it }

  fun addVolume(name: String): Json =
    json("Name" to name, "Driver" to "local").also { volumes += it }

  fun addNetwork(id: String, name: String): Json =
    json("Id" to id, "Name" to name, "Driver" to "bridge", "Containers" to mutableMapOf<String, Any?>()).also { networks += it }

  fun findImage(ref: String): Json? {
    val id = ref.removePrefix("sha256:")
    val tagged = if (ref.substringAfterLast('/').contains(':')) ref else "$ref:latest"
    return images.firstOrNull { (it["Id"] as String).removePrefix("sha256:").startsWith(id) }
           ?: images.firstOrNull { tagged in (it["RepoTags"] as List<*>) }
  }

  fun findContainer(ref: String): Json? =
    containers.firstOrNull { it["Id"] == ref || "/$ref" in (it["Names"] as List<*>) || (ref.length >= 4 && (it["Id"] as String).startsWith(ref)) }

  private fun network(ref: String): Json =
    networks.firstOrNull { it["Id"] == ref || it["Name"] == ref } ?: throw NotFoundException("network $ref not found")

  private fun emit(type: EventType, action: String, id: String) {
    val event = Event(action, id, null, System.currentTimeMillis() / 1000).withType(type).withAction(action)
    listeners.forEach { it.onNext(event) }
  }

  private fun tag(image: Json, repo: String, tag: String?) {
    val ref = "$repo:${tag ?: "latest"}"
    for (other in images) (other["RepoTags"] as MutableList<*>).remove(ref)
    @Suppress("UNCHECKED_CAST")
    (image["RepoTags"] as MutableList<Any?>) += ref
  }

  private fun commit(p: Map<String, Any?>): String {
    val container = findContainer(p.getValue("ContainerId") as String) ?: throw NotFoundException("No such container")
    // The image id is a hash of the container id and the clock, not the digest of the image
    // content as Docker makes it, so committing the same container twice gives two ids.
    val id = "sha256:" + sha(container["Id"].toString() + System.nanoTime())
    val image = addImage(id, parentId = container["ImageID"] as String)
    (p["Repository"] as String?)?.let { tag(image, it, p["Tag"] as String?) }
    emit(EventType.IMAGE, "commit", id)
    HostLog.event("docker $name: committed ${container["Id"]} as ${image["RepoTags"]} ($id)")
    return id
  }

  /** The saved "archive" of this stand-in: the image's JSON, tagged with the name and tag asked for. */
  private fun save(p: Map<String, Any?>): InputStream {
    val name = p["Name"] as String
    val ref = if (p["Tag"] != null) "$name:${p["Tag"]}" else name
    val image = findImage(ref) ?: findImage(p["0"] as String) ?: throw NotFoundException("No such image: $ref")
    val copy = json(*image.entries.map { it.key to it.value }.toTypedArray())
    copy["RepoTags"] = if (findImage(ref) != null && ref != image["Id"]) listOf(if (p["Tag"] != null) ref else "$ref:latest") else image["RepoTags"]
    return MAPPER.writeValueAsBytes(copy).inputStream()
  }

  // Reads back only the JSON that save writes; a tar archive as Docker's save produces it does not
  // parse here.
  private fun load(stream: InputStream) {
    @Suppress("UNCHECKED_CAST")
    val image = MAPPER.readValue(stream, Map::class.java) as Map<String, Any?>
    val existing = findImage(image["Id"] as String)
    if (existing != null) (image["RepoTags"] as List<*>).forEach { tag(existing, it.toString().substringBeforeLast(':'), it.toString().substringAfterLast(':')) }
    else addImage(image["Id"] as String, labels = image["Labels"] as Map<String, String>? ?: emptyMap())
      .also { added -> (image["RepoTags"] as List<*>).forEach { tag(added, it.toString().substringBeforeLast(':'), it.toString().substringAfterLast(':')) } }
    emit(EventType.IMAGE, "load", image["Id"] as String)
    HostLog.event("docker $name: loaded ${image["Id"]} ${image["RepoTags"]}")
  }

  private fun inspectContainer(ref: String): InspectContainerResponse {
    val c = findContainer(ref) ?: throw NotFoundException("No such container: $ref")
    val running = c["State"] == "running"
    return convert(mapOf("Id" to c["Id"], "Name" to (c["Names"] as List<*>).first(), "Image" to c["ImageID"], "Platform" to "linux",
                         "State" to mapOf("Running" to running, "Status" to c["State"]),
                         "Config" to mapOf("Env" to c["Env"], "Labels" to c["Labels"], "Image" to c["Image"]),
                         "HostConfig" to c["HostConfig"], "Mounts" to c["Mounts"]))
  }

  /** A client for this engine: each call returns a docker-java command whose `exec` does the work here. */
  fun client(): DockerClient = proxy(DockerClient::class.java) { m, a ->
    when (m.name) {
      "listContainersCmd" -> command(m) { p -> containers.filter { p["ShowAll"] == true || it["State"] == "running" }.map { convert<Container>(it) } }
      "listImagesCmd" -> command(m) { p ->
        images.filter { p["ShowAll"] == true || (it["RepoTags"] as List<*>).isNotEmpty() }.map { convert<Image>(it) }
      }
      "listVolumesCmd" -> command(m) { convert<ListVolumesResponse>(mapOf("Volumes" to volumes)) }
      "listNetworksCmd" -> command(m) { networks.map { convert<Network>(it) } }
      "inspectNetworkCmd" -> command(m) { p -> convert<Network>(network(p["NetworkId"] as String)) }
      "inspectVolumeCmd" -> command(m, a) { p ->
        convert<InspectVolumeResponse>(volumes.firstOrNull { it["Name"] == p["0"] } ?: throw NotFoundException("No such volume"))
      }
      "inspectContainerCmd" -> command(m, a) { p -> inspectContainer(p["0"] as String) }
      "commitCmd" -> command(m, a, "ContainerId") { p -> commit(p) }
      "saveImageCmd" -> command(m, a, "Name") { p -> save(p) }
      "loadImageCmd" -> command(m, a, "ImageStream") { p -> load(p["ImageStream"] as InputStream); null }
      "removeContainerCmd" -> command(m, a) { p ->
        val c = findContainer(p["0"] as String) ?: throw NotFoundException("No such container")
        // The container is removed even while running, whereas Docker refuses to remove a running
        // container unless forced.
        containers.remove(c); networks.forEach { (it["Containers"] as MutableMap<*, *>).remove(c["Id"]) }
        emit(EventType.CONTAINER, "destroy", c["Id"] as String); null
      }
      "createContainerCmd" -> command(m, a, "Image") { p ->
        val image = findImage(p["Image"] as String) ?: throw NotFoundException("No such image: ${p["Image"]}")
        // Docker gives a container a 64-digit hex id; here the id is the first 12 hex digits of a
        // hash of the name and the clock.
        val id = sha(p["Name"].toString() + System.nanoTime()).take(12)
        val host = p["HostConfig"] as HostConfig?
        val ports = host?.portBindings?.bindings.orEmpty().flatMap { (exposed, bindings) ->
          bindings.orEmpty().map { "${it.hostIp?.takeIf(String::isNotEmpty)?.let { ip -> "$ip:" } ?: ""}${it.hostPortSpec ?: ""}:$exposed" }
        }
        // Docker reports a new container in state "created"; here it is added as not running, so
        // it shows as exited with "Exited (0)".
        @Suppress("UNCHECKED_CAST")
        addContainer(id, p["Name"] as String? ?: id, image["Id"] as String, false, p["Labels"] as Map<String, String>? ?: emptyMap(),
                     (p["Env"] as List<String>?) ?: emptyList(), host?.binds.orEmpty().map { "${it.path}:${it.volume.path}" }, ports)
        emit(EventType.CONTAINER, "create", id)
        convert<com.github.dockerjava.api.command.CreateContainerResponse>(mapOf("Id" to id))
      }
      "startContainerCmd" -> command(m, a) { p ->
        val c = findContainer(p["0"] as String) ?: throw NotFoundException("No such container")
        // No process starts; only the state and the status text change.
        c["State"] = "running"; c["Status"] = "Up 1 second"
        emit(EventType.CONTAINER, "start", c["Id"] as String); null
      }
      "stopContainerCmd" -> command(m, a) { p ->
        val c = findContainer(p["0"] as String) ?: throw NotFoundException("No such container")
        c["State"] = "exited"; c["Status"] = "Exited (0) 1 second ago"
        emit(EventType.CONTAINER, "stop", c["Id"] as String); null
      }
      "renameContainerCmd" -> command(m, a) { p ->
        val c = findContainer(p["0"] as String) ?: throw NotFoundException("No such container")
        // The new name is set even when another container already has it, whereas Docker answers
        // with a conflict.
        c["Names"] = listOf("/${p["Name"]}")
        emit(EventType.CONTAINER, "rename", c["Id"] as String); null
      }
      "removeVolumeCmd" -> command(m, a) { p ->
        val name = p["0"] as String
        if (containers.any { c -> (c["Mounts"] as List<*>).any { (it as Map<*, *>)["Name"] == name } }) throw com.github.dockerjava.api.exception.ConflictException("volume is in use")
        if (!volumes.removeIf { it["Name"] == name }) throw NotFoundException("No such volume")
        emit(EventType.VOLUME, "destroy", name); null
      }
      "removeImageCmd" -> command(m, a) { p ->
        val image = findImage(p["0"] as String) ?: throw NotFoundException("No such image")
        // The image is removed with all its tags even when a container uses it; Docker refuses
        // that without force, and removes only the tag when the reference names one of several
        // tags.
        images.remove(image); emit(EventType.IMAGE, "delete", image["Id"] as String); null
      }
      "connectToNetworkCmd" -> command(m) { p ->
        val container = findContainer(p["ContainerId"] as String) ?: throw NotFoundException("No such container")
        @Suppress("UNCHECKED_CAST")
        val members = network(p["NetworkId"] as String)["Containers"] as MutableMap<String, Any?>
        // The address comes from the member count, not from Docker's address management, so it can
        // repeat after a disconnect.
        members[container["Id"] as String] = mapOf("Name" to (container["Names"] as List<*>).first().toString().removePrefix("/"),
                                                    "IPv4Address" to "172.18.0.${members.size + 2}/16")
        emit(EventType.NETWORK, "connect", p["NetworkId"] as String); null
      }
      "disconnectFromNetworkCmd" -> command(m) { p ->
        (network(p["NetworkId"] as String)["Containers"] as MutableMap<*, *>).remove(p["ContainerId"])
        emit(EventType.NETWORK, "disconnect", p["NetworkId"] as String); null
      }
      "execCreateCmd" -> command(m, a, "ContainerId") { p ->
        val id = p["ContainerId"] as String
        if (findContainer(id)?.get("State") != "running") throw com.github.dockerjava.api.exception.ConflictException("Container $id is not running")
        execs += id to (p["Cmd"] as Array<*>).map { it.toString() }
        HostLog.event("docker $name: exec in $id: ${execs.last().second}")
        convert<ExecCreateCmdResponse>(mapOf("Id" to "exec${execs.size}"))
      }
      "execStartCmd" -> command(m, a, "ExecId") { p ->
        @Suppress("UNCHECKED_CAST")
        val callback = p["callback"] as ResultCallback<Frame>
        // No command runs; the callback starts and completes at once with no output frame, whereas
        // Docker streams the command's output.
        callback.onStart(null)
        callback.onComplete()
        callback
      }
      "eventsCmd" -> command(m) { p -> listeners += p["callback"] as ResultCallback<Event>; p["callback"] }
      "close" -> null
      else -> throw UnsupportedOperationException("the stand-in engine has no ${m.name}")
    }
  }

  /** A docker-java command: `withX(v)` stores X, `getX()` reads it, `exec` runs [run] on what was stored. */
  private fun command(m: Method, args: Array<Any?>? = null, firstArg: String = "0", run: (Map<String, Any?>) -> Any?): Any {
    val params = HashMap<String, Any?>()
    args?.firstOrNull()?.let { params[firstArg] = it; params["0"] = it }
    return proxy(m.returnType) { cm, ca ->
      when {
        cm.name == "exec" -> { ca?.firstOrNull()?.let { params["callback"] = it }; run(params) }
        cm.name.startsWith("with") -> { params[cm.name.removePrefix("with")] = ca?.singleOrNull(); null }
        cm.name.startsWith("get") -> params[cm.name.removePrefix("get")]
        else -> null
      }
    }
  }

  companion object {
    private val MAPPER = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    inline fun <reified T> convert(value: Any?): T = convertTo(value, T::class.java)
    fun <T> convertTo(value: Any?, type: Class<T>): T = MAPPER.convertValue(value, type)

    fun sha(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(vararg pairs: Pair<String, Any?>): Json =
      HashMap<String, Any?>().apply {
        for ((k, v) in pairs) put(k, if (v is List<*>) v.toMutableList() else if (v is Map<*, *>) v.toMutableMap() else v)
      }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>?) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { self, m, a ->
        when (m.name) {
          "equals" -> self === a?.get(0)
          "hashCode" -> System.identityHashCode(self)
          "toString" -> type.simpleName
          else -> handler(m, a).let { if (m.name.startsWith("with") && it == null) self else it }
        }
      }) as T
  }
}

/** The engines by name: `standin://NAME` is the engine NAME. The start fills them from `docker.standin.engines`. */
object DockerEngines {
  private val engines = ConcurrentHashMap<String, DockerEngine>()

  init {
    System.getProperty("docker.standin.engines")?.let { path ->
      @Suppress("UNCHECKED_CAST")
      val all = ObjectMapper().readValue(File(path), Map::class.java) as Map<String, Map<String, List<Map<String, Any?>>>>
      for ((name, content) in all) {
        val engine = get(name)
        content["images"]?.forEach { engine.addImage(it["Id"] as String, *(it["RepoTags"] as List<*>? ?: emptyList<Any>()).map { t -> t.toString() }.toTypedArray()) }
        content["containers"]?.forEach {
          engine.addContainer(it["Id"] as String, it["Name"] as String, engine.findImage(it["Image"] as String)?.get("Id") as String? ?: it["Image"] as String,
                              it["Running"] != false, (it["Labels"] as Map<String, String>?) ?: emptyMap(),
                              mounts = (it["Mounts"] as List<String>?).orEmpty(), ports = (it["Ports"] as List<String>?).orEmpty())
        }
        content["volumes"]?.forEach { engine.addVolume(it["Name"] as String) }
        content["networks"]?.forEach { engine.addNetwork(it["Id"] as String, it["Name"] as String) }
      }
    }
  }

  fun get(name: String): DockerEngine = engines.computeIfAbsent(name) { DockerEngine(it) }

  /** A client for `standin://NAME`. */
  fun connect(url: String): DockerClient = get(url.removePrefix("standin://")).client()
}
