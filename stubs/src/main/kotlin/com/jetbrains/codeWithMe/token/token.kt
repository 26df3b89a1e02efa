// Stand-in for the host (session tokens of the IDE platform): called members only.
package com.jetbrains.codeWithMe.token

class SessionToken(val value: String)
