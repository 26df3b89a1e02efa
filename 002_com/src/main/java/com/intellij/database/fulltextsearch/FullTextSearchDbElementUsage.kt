/*
 * Represents one full-text search hit on a table or column, holding its match count and the
 * predicates that found it. create builds the display text from the element name and the count.
 * Navigating opens the owning table, filtered by those predicates joined with OR.
 */
package com.intellij.database.fulltextsearch

import com.intellij.database.data.types.OperationsHelper.PredicateProducer
import com.intellij.database.psi.DbColumnImpl
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbElementUsageBase
import com.intellij.database.psi.DbTableImpl
import com.intellij.database.util.DbImplUtil
import com.intellij.ui.SimpleTextAttributes
import com.intellij.usages.TextChunk

class FullTextSearchDbElementUsage private constructor(text: String, element: DbElement,
                                   chunks: Array<TextChunk>,
                                   val usagesCount: Int,
                                   private val predicates: List<PredicateProducer>) : DbElementUsageBase<DbElement>(text, element, chunks) {

  override fun doNavigate(requestFocus: Boolean) {
    // For a column, navigation goes to its parent table. If that parent is not a DbTableImpl, or
    // the element is neither kind, nothing happens.
    val table = when (myElement){
                  is DbTableImpl -> myElement as DbTableImpl
                  is DbColumnImpl -> ((myElement as DbColumnImpl).parent as? DbTableImpl) ?: return
                  else -> null
                } ?: return

    // The filter joins the predicates with OR, so any row matching any one of them is shown.
    table.navigate(requestFocus, null, true) { builder, _, _ -> DbImplUtil.composeWhereCondition(builder, predicates, "OR" ,false) }
  }

  companion object {

    fun create(element: DbElement, usagesCount: Int, maxNumOfFetchedRows: Int, predicates: List<PredicateProducer>): FullTextSearchDbElementUsage {
      val name: String = element.name
      // A count equal to the fetch cap means more rows may exist. A count of 100 with a cap of 100
      // shows " (100+)"; a count of 42 shows " (42)".
      val desc = if (usagesCount == maxNumOfFetchedRows) " ($usagesCount+)" else " ($usagesCount)"
      // The name uses regular text and the count uses grayed text. The plain text passed below is
      // the same two parts joined.
      val chunks = arrayOf(TextChunk(SimpleTextAttributes.REGULAR_ATTRIBUTES.toTextAttributes(), name), TextChunk(SimpleTextAttributes.GRAYED_ATTRIBUTES.toTextAttributes(), desc))
      return FullTextSearchDbElementUsage(name + desc, element, chunks, usagesCount, predicates)
    }

  }

}
