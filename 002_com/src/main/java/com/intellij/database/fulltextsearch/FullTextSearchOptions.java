/*
 * Holds the settings for one full-text search over database elements: the targets, the search
 * text, case sensitivity, which kinds of columns to search, where the text must sit in a value,
 * and a row cap. SearchScope maps each choice to the set of TargetType column kinds it covers.
 * Location maps each choice to a LikeOpType. All fields are final and are set only in the
 * constructor.
 */
package com.intellij.database.fulltextsearch;

import com.intellij.database.data.types.domain.LikeOpType;
import com.intellij.database.psi.DbElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FullTextSearchOptions {
  /**
   * Defaults are exposed for callers; the constructor does not apply them and needs every value
   * passed explicitly.
   */
  public static final int DEFAULT_MAX_NUM_OF_FETCHED_ROWS = 10;

  public static final Location DEFAULT_LOCATION = Location.CONTAINS;
  public static final SearchScope DEFAULT_SEARCH_SCOPE = SearchScope.TEXT_COLUMNS;
  public static final boolean DEFAULT_MATCH_CASE = false;

  private final Collection<DbElement> myTargets;
  private final String myText;
  private final boolean myMatchCase;
  private final SearchScope mySearchScope;
  private final Location myLocation;
  private final int myMaxNumOfFetchedRows;

  public FullTextSearchOptions(@NotNull Collection<DbElement> targets,
                               @NotNull String text,
                               boolean matchCase,
                               @NotNull SearchScope searchScope,
                               @NotNull Location location,
                               int maxNumOfFetchedRows) {
    // The collection reference is stored as passed, so later changes by the caller show through
    // getTargets.
    myTargets = targets;
    myText = text;
    myMatchCase = matchCase;
    mySearchScope = searchScope;
    myLocation = location;
    // The row cap is not checked, so zero or negative values are kept as given.
    myMaxNumOfFetchedRows = maxNumOfFetchedRows;
  }

  public String getText() {
    return myText;
  }

  public int getMaxNumOfFetchedRows() {
    return myMaxNumOfFetchedRows;
  }

  @NotNull
  public Location getLocation() {
    return myLocation;
  }

  @NotNull
  public SearchScope getSearchScope() {
    return mySearchScope;
  }

  public boolean isMatchCase() {
    return myMatchCase;
  }

  public enum SearchScope {
    /**
     * Scopes overlap: INDEXED_TEXT is in both TEXT_COLUMNS and INDEXED_COLUMNS. ALL_COLUMNS lists
     * every TargetType by hand, so a new TargetType must be added there too.
     */
    TEXT_COLUMNS("Text columns", ContainerUtil.set(TargetType.TEXT, TargetType.INDEXED_TEXT)),
    INDEXED_COLUMNS("Only columns with full-text search indexes", ContainerUtil.set(TargetType.INDEXED_TEXT)),
    NUMERIC_COLUMNS("Numeric columns", ContainerUtil.set(TargetType.NUMERIC)),
    ALL_COLUMNS("All columns", ContainerUtil.set(TargetType.TEXT, TargetType.INDEXED_TEXT, TargetType.NUMERIC, TargetType.OTHER));

    @NotNull
    private final String myName;
    private final Set<TargetType> myTargetTypes;

    SearchScope(@NotNull final String name, Set<TargetType> targetTypes) {
      myName = name;
      myTargetTypes = targetTypes;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public Set<TargetType> getTargetTypes() {
      return myTargetTypes;
    }
  }

  public enum TargetType {
    TEXT,
    INDEXED_TEXT,
    NUMERIC,
    OTHER
  }

  public enum Location {
    CONTAINS("Contains", LikeOpType.CONTAINS),
    STARTS_WITH("Starts with", LikeOpType.STARTS_WITH),
    ENDS_WITH("Ends with", LikeOpType.ENDS_WITH),
    MATCHES("Matches", LikeOpType.MATCHES),
    /**
     * The LIKE_PATTERN constant maps to CUSTOM_LIKE_PATTERN, not to a LikeOpType constant of the
     * same name.
     */
    LIKE_PATTERN("LIKE pattern", LikeOpType.CUSTOM_LIKE_PATTERN);

    @NotNull
    private final String myName;
    private final LikeOpType myType;

    Location(@NotNull final String name, @NotNull final LikeOpType type) {
      myName = name;
      myType = type;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    public LikeOpType getLikeOpType() {
      return myType;
    }
  }

  public Collection<DbElement> getTargets() {
    return myTargets;
  }

  @Override
  public String toString() {
    // Prints the search scope under the label "target" and leaves out the targets collection.
    // Enums print by constant name, such as TEXT_COLUMNS, not by their display names.
    return String.format("%s(text: %s, maxNumOfFetchedRows: %d, target: %s, location: %s, match-case: %b)",
                         FullTextSearchOptions.class.getSimpleName(), myText, myMaxNumOfFetchedRows, mySearchScope, myLocation, myMatchCase);
  }
}
