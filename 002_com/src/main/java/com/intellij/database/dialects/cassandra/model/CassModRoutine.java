package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicModElement;

/** A Cassandra routine of a model that can be changed: the parent of its arguments. */
public interface CassModRoutine extends BasicModElement {
}
