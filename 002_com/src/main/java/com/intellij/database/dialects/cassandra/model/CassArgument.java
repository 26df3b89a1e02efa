package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.DasArgument;

/** An argument of a Cassandra routine. */
public interface CassArgument extends DasArgument {
}
