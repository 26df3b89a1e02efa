/*
 * Wraps a docker-java event and sorts its type into the plugin's own kinds. Any other type, null
 * included, falls to else and becomes OTHER.
 */
package com.intellij.docker.agent.events

import com.github.dockerjava.api.model.Event

/** An engine event, by the kind of resource it is about. */
class DockerEvent(val event: Event) {
  enum class EventType { CONTAINER, IMAGE, VOLUME, NETWORK, OTHER }

  val type: EventType
    get() = when (event.type) {
      com.github.dockerjava.api.model.EventType.CONTAINER -> EventType.CONTAINER
      com.github.dockerjava.api.model.EventType.IMAGE -> EventType.IMAGE
      com.github.dockerjava.api.model.EventType.VOLUME -> EventType.VOLUME
      com.github.dockerjava.api.model.EventType.NETWORK -> EventType.NETWORK
      else -> EventType.OTHER
    }
}
