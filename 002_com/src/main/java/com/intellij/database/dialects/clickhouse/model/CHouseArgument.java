package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.model.DasArgument;

/** An argument of a ClickHouse routine. */
public interface CHouseArgument extends DasArgument {
}
