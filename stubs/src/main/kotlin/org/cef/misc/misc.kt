// Stand-in for the host (the IDE's build of JCEF, the embedded browser): called members only.
package org.cef.misc

class BoolRef
