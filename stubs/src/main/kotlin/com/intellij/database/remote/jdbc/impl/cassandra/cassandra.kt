// Stand-in for the host (database plug-in core, remote JDBC layer): called members only.
package com.intellij.database.remote.jdbc.impl.cassandra

import com.intellij.database.remote.jdbc.impl.RemoteConnectionImpl
import java.sql.Connection

class RemoteCassandraConnectionImpl(delegate: Connection, helper: Any) : RemoteConnectionImpl(delegate, helper)
