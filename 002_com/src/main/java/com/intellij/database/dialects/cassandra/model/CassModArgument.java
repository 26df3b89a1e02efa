/*
 * Mutable model view of an argument of a Cassandra routine. Its parent is the owning routine, and
 * it owns no child families. importProperties rebuilds its state from a string map by calling each
 * setter once. Missing keys fall back to fixed defaults, so an import fully resets the argument
 * rather than merging. A private helper turns the @NotNull checks into exceptions.
 */
package com.intellij.database.dialects.cassandra.model;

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

public interface CassModArgument extends CassArgument, BasicModArgument {
  @Override
  @NotNull
  default CassModRoutine getRoutine() {
    // The routine is the parent itself; a null parent raises IllegalStateException through the
    // helper instead of being returned.
    final CassModRoutine parent = getParent();
    if (parent == null) {
      $$$reportNull$$$0(0);
    }
    return parent;
  }
  
  @Override
  @NotNull
  CassModRoutine getParent();
  
  @Override
  @NotNull
  ModPositioningNamingFamily<? extends CassModArgument> getParentFamily();
  
  @Override
  @NotNull
  default List<? extends ModFamily<? extends BasicModElement>> getFamilies() {
    // Arguments hold no child elements, so the family list is always empty.
    final List list = Collections.emptyList();
    if (list == null) {
      $$$reportNull$$$0(1);
    }
    return list;
  }

  @Override
  void setPosition(final short position);

  @Override
  void setComment(@Nullable final String comment);

  @Override
  void setDataType(@NotNull final DataType dataType);

  @Override
  void setArgumentDirection(@NotNull final DasArgument.Direction direction);
  
  @Override
  default void importProperties(@NotNull final Map<String, String> _properties) {
    if (_properties == null) {
      $$$reportNull$$$0(2);
    }
    // Each key is read once up front. A null value means the key is absent and selects the default
    // below, not an explicit null.
    final String position = _properties.get("Position");
    final String name = _properties.get("Name");
    final String nameSurrogate = _properties.get("NameSurrogate");
    final String nameScripted = _properties.get("NameScripted");
    final String nameQuoted = _properties.get("NameQuoted");
    final String comment = _properties.get("Comment");
    final String outdated = _properties.get("Outdated");
    final String dataType = _properties.get("DataType");
    final String argumentDirection = _properties.get("ArgumentDirection");
    // Every setter runs whether or not its key was present. Absent keys reset fields to position
    // 0, NO_NAME, false flags, a null comment, NO_DATA_TYPE and direction IN. For example, a map
    // holding only "Name" keeps the name and resets everything else.
    this.setPosition((position != null) ? PropertyConverter.importShort(position) : 0);
    this.setName((name != null) ? PropertyConverter.importString(name) : ModelConsts.NO_NAME);
    this.setNameSurrogate((nameSurrogate != null) ? PropertyConverter.importBoolean(nameSurrogate) : false);
    this.setNameScripted((nameScripted != null) ? PropertyConverter.importBoolean(nameScripted) : false);
    this.setNameQuoted((nameQuoted != null) ? PropertyConverter.importBoolean(nameQuoted) : false);
    this.setComment((comment != null) ? PropertyConverter.importString(comment) : null);
    this.setOutdated((outdated != null) ? PropertyConverter.importBoolean(outdated) : false);
    this.setDataType((dataType != null) ? PropertyConverter.importDataType(dataType) : ModelConsts.NO_DATA_TYPE);
    this.setArgumentDirection((argumentDirection != null) ? PropertyConverter.importDasArgumentDirection(argumentDirection) : DasArgument.Direction.IN);
  }

  /**
   * Code 2 is the null map passed to importProperties and gives IllegalArgumentException; any
   * other code reports a null return value and gives IllegalStateException.
   */
  private static void $$$reportNull$$$0(int i) {
    throw i == 2 ? new IllegalArgumentException("Argument for @NotNull parameter '_properties' must not be null")
                 : new IllegalStateException("@NotNull method must not return null");
  }
}
