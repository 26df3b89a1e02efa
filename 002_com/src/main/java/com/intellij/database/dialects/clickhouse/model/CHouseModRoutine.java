package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.model.basic.BasicModElement;

/** A ClickHouse routine of a model that can be changed: the parent of its arguments. */
public interface CHouseModRoutine extends BasicModElement {
}
