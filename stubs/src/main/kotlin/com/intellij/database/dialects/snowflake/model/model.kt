// Stand-in for the host (database plug-in core, Snowflake model): called members only.
package com.intellij.database.dialects.snowflake.model

import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelObject
import com.intellij.database.model.ObjectKind

class SFlakeSequenceIdentity(val increment: Long)

class SFlakeSequence(name: String, comment: String?, parent: DasObject?, val sequenceIdentity: SFlakeSequenceIdentity?) :
  ModelObject(ObjectKind.SEQUENCE, name, comment, parent)

class SFlakeTable(name: String, comment: String?, parent: DasObject?, val retentionTime: Int, val clusterBy: String?) :
  ModelObject(ObjectKind.TABLE, name, comment, parent)

class SFlakeWarehouse(name: String, comment: String?, val size: String?, val isAutoResume: Boolean, val autoSuspend: Int) :
  ModelObject(ObjectKind.WAREHOUSE, name, comment)

class SFlakeDatabase(name: String, comment: String?, val isTransientDb: Boolean, val retentionTime: Int) :
  ModelObject(ObjectKind.DATABASE, name, comment)

class SFlakeFormat(name: String, comment: String?, parent: DasObject?, val type: String?, val properties: Map<String, String>) :
  ModelObject(ObjectKind.FORMAT, name, comment, parent)
