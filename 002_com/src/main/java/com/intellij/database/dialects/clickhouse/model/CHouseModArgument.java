/*
 * Mutable model view of an argument of a ClickHouse routine. Unlike the other routine arguments
 * here, it also carries a default expression. Its parent is the owning routine, and it has no
 * child families. importProperties reads every known key from a string map and calls each setter
 * exactly once, using fixed defaults for missing keys, so importing replaces the whole state. A
 * private helper raises the @NotNull failures.
 */
package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DataType;
import com.intellij.database.model.ModelConsts;
import com.intellij.database.model.basic.BasicModArgument;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.families.ModFamily;
import com.intellij.database.model.families.ModPositioningNamingFamily;
import com.intellij.database.model.properties.PropertyConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CHouseModArgument extends CHouseArgument, BasicModArgument {
  @Override
  @NotNull
  default CHouseModRoutine getRoutine() {
    // Returns the parent as the routine; a null parent throws IllegalStateException through the
    // helper.
    final CHouseModRoutine parent = getParent();
    if (parent == null) {
      $$$reportNull$$$0(0);
    }
    return parent;
  }

  @Override
  @NotNull
  CHouseModRoutine getParent();

  @Override
  @NotNull
  ModPositioningNamingFamily<? extends CHouseModArgument> getParentFamily();

  @Override
  @NotNull
  default List<? extends ModFamily<? extends BasicModElement>> getFamilies() {
    // No child families exist under an argument, so this list is always empty.
    final List list = Collections.emptyList();
    if (list == null)
      $$$reportNull$$$0(1);
    return list;
  }

  @Override
  void setPosition(final short position);

  @Override
  void setComment(@Nullable final String comment);

  @Override
  void setArgumentDirection(@NotNull final DasArgument.Direction direction);

  @Override
  void setDataType(@NotNull final DataType dataType);

  @Override
  void setDefaultExpression(@Nullable final String defaultExpression);

  @Override
  default void importProperties(@NotNull final Map<String, String> _properties) {
    if (_properties == null) {
      $$$reportNull$$$0(2);
    }
    // All keys are fetched first. Map.get returning null marks a key as absent and picks that
    // field's default.
    final String position = _properties.get("Position");
    final String name = _properties.get("Name");
    final String nameSurrogate = _properties.get("NameSurrogate");
    final String nameScripted = _properties.get("NameScripted");
    final String nameQuoted = _properties.get("NameQuoted");
    final String comment = _properties.get("Comment");
    final String outdated = _properties.get("Outdated");
    final String argumentDirection = _properties.get("ArgumentDirection");
    final String dataType = _properties.get("DataType");
    final String defaultExpression = _properties.get("DefaultExpression");
    // Setters run in a fixed order, with direction set before the data type. Each is called even
    // when its key is missing, so absent keys reset the field: position 0, NO_NAME, false flags,
    // null comment, direction IN, NO_DATA_TYPE and a null default expression. For example, an
    // empty map clears a previously set default expression to null.
    this.setPosition((position != null) ? PropertyConverter.importShort(position) : 0);
    this.setName((name != null) ? PropertyConverter.importString(name) : ModelConsts.NO_NAME);
    this.setNameSurrogate((nameSurrogate != null) ? PropertyConverter.importBoolean(nameSurrogate) : false);
    this.setNameScripted((nameScripted != null) ? PropertyConverter.importBoolean(nameScripted) : false);
    this.setNameQuoted((nameQuoted != null) ? PropertyConverter.importBoolean(nameQuoted) : false);
    this.setComment((comment != null) ? PropertyConverter.importString(comment) : null);
    this.setOutdated((outdated != null) ? PropertyConverter.importBoolean(outdated) : false);
    this.setArgumentDirection((argumentDirection != null) ? PropertyConverter.importDasArgumentDirection(argumentDirection) : DasArgument.Direction.IN);
    this.setDataType((dataType != null) ? PropertyConverter.importDataType(dataType) : ModelConsts.NO_DATA_TYPE);
    this.setDefaultExpression((defaultExpression != null) ? PropertyConverter.importString(defaultExpression) : null);
  }

  private static void $$$reportNull$$$0(int i) {
    throw i == 2 ? new IllegalArgumentException("Argument for @NotNull parameter '_properties' must not be null")
                 : new IllegalStateException("@NotNull method must not return null");
  }
}
