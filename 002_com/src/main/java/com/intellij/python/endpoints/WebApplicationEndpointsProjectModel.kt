package com.intellij.python.endpoints

import com.intellij.microservices.endpoints.EndpointsProjectModel

/** An Endpoints tool window model that filters by web application under its own query tag. */
interface WebApplicationEndpointsProjectModel : EndpointsProjectModel {
  val moduleQueryTag: String
}
