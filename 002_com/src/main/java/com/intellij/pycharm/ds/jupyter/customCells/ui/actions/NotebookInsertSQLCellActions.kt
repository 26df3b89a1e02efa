/*
 * Holds a file-private "sql" header string, visible only within this file.
 */
package com.intellij.pycharm.ds.jupyter.customCells.ui.actions

private val customSqlHeader = "sql"
