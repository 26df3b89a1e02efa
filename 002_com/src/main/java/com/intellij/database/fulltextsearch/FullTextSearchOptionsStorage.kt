/*
 * Saves the last full-text search options as application properties under one key prefix and reads
 * them back on demand. store writes all five values as strings. Each getter reads its key afresh,
 * so it returns what was last stored, or the FullTextSearchOptions default when nothing valid is
 * stored.
 */
package com.intellij.database.fulltextsearch

import com.intellij.ide.util.PropertiesComponent

/** The options of the last full-text search, kept between searches and IDE sessions. */
object FullTextSearchOptionsStorage {
  private const val PREFIX = "database.fulltextsearch."
  /**
   * Looked up on every access rather than cached in the object.
   */
  private val properties get() = PropertiesComponent.getInstance()

  /**
   * A missing key yields the empty string.
   */
  val text: String get() = properties.getValue(PREFIX + "text") ?: ""
  val matchCase: Boolean get() = properties.getBoolean(PREFIX + "matchCase", FullTextSearchOptions.DEFAULT_MATCH_CASE)
  val searchTarget: FullTextSearchOptions.SearchScope
    get() = enumValue(PREFIX + "searchScope", FullTextSearchOptions.DEFAULT_SEARCH_SCOPE)
  val location: FullTextSearchOptions.Location get() = enumValue(PREFIX + "location", FullTextSearchOptions.DEFAULT_LOCATION)
  val maxNumOfFetchedRows: Int
    get() = properties.getInt(PREFIX + "maxNumOfFetchedRows", FullTextSearchOptions.DEFAULT_MAX_NUM_OF_FETCHED_ROWS)

  @JvmStatic
  fun store(options: FullTextSearchOptions) {
    properties.setValue(PREFIX + "text", options.text)
    properties.setValue(PREFIX + "matchCase", options.isMatchCase.toString())
    // Enums are stored by name, and enumValue matches that name exactly when reading it back.
    properties.setValue(PREFIX + "searchScope", options.searchScope.name)
    properties.setValue(PREFIX + "location", options.location.name)
    properties.setValue(PREFIX + "maxNumOfFetchedRows", options.maxNumOfFetchedRows.toString())
  }

  /**
   * A stored name that matches no constant falls back to the default instead of throwing.
   */
  private inline fun <reified E : Enum<E>> enumValue(key: String, default: E): E =
    properties.getValue(key)?.let { v -> enumValues<E>().firstOrNull { it.name == v } } ?: default
}
