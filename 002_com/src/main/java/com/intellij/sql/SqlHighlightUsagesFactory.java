/*
 * Links the columns of an INSERT target with the values or select items that fill them, for usage
 * highlighting. The factory tries three builders in turn and returns the first handler that is not
 * null. The first covers a value in a VALUES row, the second a select-list item of the insert's
 * query, and the third a column reference in the insert's column list. The value-to-column handler
 * keeps a half-open range of column positions and highlights the target table's column elements in
 * that range. The column-to-value handler keeps one column position and highlights the value at
 * that position in each VALUES row, plus the select-list source in the query. Both report the
 * caret element as their only target and pass it through selection unchanged.
 */
package com.intellij.sql;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.database.model.ObjectKind;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Couple;
import com.intellij.pom.PomTarget;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlDmlInstruction;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlExpressionList;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlImplicitTarget;
import com.intellij.sql.psi.SqlInsertDmlInstruction;
import com.intellij.sql.psi.SqlInsertStatement;
import com.intellij.sql.psi.SqlParenthesizedExpression;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlReferenceList;
import com.intellij.sql.psi.SqlSelectClause;
import com.intellij.sql.psi.SqlTableColumnsList;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlValuesExpression;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlHighlightUsagesFactory extends HighlightUsagesHandlerFactoryBase {
  @Nullable
  @Override
  public HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement target) {
    // Order sets priority: a VALUES context wins over a select-list item, and both win over a
    // column-list reference.
    HighlightUsagesHandlerBase handler = MyValueToColumnHandler.createForValuesElement(editor, file, target);
    if (handler == null) handler = MyValueToColumnHandler.createForSelectTarget(editor, file, target);
    if (handler == null) handler = MyColumnToValueHandler.createForElement(editor, file, target);

    return handler;
  }

  private static class MyValueToColumnHandler extends HighlightUsagesHandlerBase<PsiElement> {
    final PsiElement myTarget;
    /**
     * Start of the column range, inclusive.
     */
    final int myFromIndex;
    /**
     * End of the column range, exclusive; for a single VALUES item it is the start plus one.
     */
    final int myToIndex;

    private MyValueToColumnHandler(Editor editor, PsiFile file, PsiElement target, int fromIndex, int toIndex) {
      super(editor, file);
      myTarget = target;
      myFromIndex = fromIndex;
      myToIndex = toIndex;
    }

    @NotNull
    @Override
    public List<PsiElement> getTargets() {
      return ContainerUtil.newSmartList(myTarget);
    }

    @Override
    protected void selectTargets(List<PsiElement> targets, @NotNull Consumer<List<PsiElement>> selectionConsumer) {
      selectionConsumer.consume(targets);
    }

    @Override
    public void computeUsages(List<PsiElement> targets) {
      // The strict lookup takes the nearest DML instruction above the target, whose target type
      // supplies the column elements.
      SqlDmlInstruction instruction = PsiTreeUtil.getParentOfType(myTarget, SqlDmlInstruction.class, true);
      if (instruction == null) return;

      SqlTableType targetType = instruction.getTargetType();
      // The end is clamped to the table's column count, so a range past the last column asks for
      // nothing. For example, the fourth value in a row against a three-column table gives from 3,
      // len 3, and no occurrence.
      for (int id = myFromIndex, len = Math.min(myToIndex, targetType.getColumnCount()); id < len; id++) {
        addOccurrence(targetType.getColumnElement(id));
      }
    }

    @Nullable
    public static MyValueToColumnHandler createForValuesElement(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement element) {
      SqlExpressionList list = SqlValuesParameterInfoHandler.findExpressions(element);
      if (list == null) return null;

      // The raw caret offset is adjusted before it is turned into a value index; a negative index
      // means the caret is not on any value.
      int offset = TargetElementUtil.adjustOffset(file, editor.getDocument(), editor.getCaretModel().getOffset());
      int index = SqlValuesParameterInfoHandler.getCurrentParameterIndex(list, offset);
      if (index < 0) return null;

      return new MyValueToColumnHandler(editor, file, element, index, index + 1);
    }

    /**
     * Finds the first run of adjacent result columns whose immediate source is the given element.
     * `from` is the first matching position and `to` is the first non-matching position after it,
     * or the column count if the run reaches the end. With no match the result is (-1,
     * columnCount). For example, sources a, b, b, c with source b give (1, 3).
     */
    @NotNull
    private static Couple<Integer> indicesOfImmediateSource(SqlTableType type, PsiElement source) {
      int columnCount = type.getColumnCount();
      int from = -1;
      int to = columnCount;
      for (int i = 0; i < columnCount; i++) {
        PsiElement actualSource = type.getImmediateSourceColumnElement(i);
        PomTarget pomTarget = SqlImplUtil.getPomTarget(actualSource);
        // An implicit target is replaced by its context, so the comparison is made against the
        // element it comes from.
        if (pomTarget instanceof SqlImplicitTarget) {
          actualSource = ((SqlImplicitTarget)pomTarget).getContext();
        }

        // A reference also matches when it resolves to the column's source element.
        boolean isMatched = actualSource == source || source instanceof SqlReferenceExpression && actualSource == ((SqlReferenceExpression)source).resolve();
        if (isMatched && from < 0) {
          from = i;
        }
        else if (!isMatched && from >= 0) {
          to = i;
          break;
        }
      }
      return Couple.of(from, to);
    }

    @Nullable
    public static MyValueToColumnHandler createForSelectTarget(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement element) {
      SqlExpression expression = PsiTreeUtil.getParentOfType(element, SqlExpression.class);
      if (expression == null) return null;

      // Only direct children of the select clause, that is top-level select items, qualify.
      SqlSelectClause selectClause = ObjectUtils.tryCast(expression.getParent(), SqlSelectClause.class);
      if (selectClause == null) return null;

      SqlQueryExpression query = PsiTreeUtil.getParentOfType(selectClause, SqlQueryExpression.class);
      if (query == null) return null;

      SqlInsertDmlInstruction dmlInstruction = PsiTreeUtil.getParentOfType(selectClause, SqlInsertDmlInstruction.class);
      // The query must be the insert's own query expression, so a select nested deeper inside it
      // gives no handler.
      if (dmlInstruction == null || dmlInstruction.getQueryExpression() != query) return null;

      SqlType type = query.getSqlType();
      if (!(type instanceof SqlTableType)) return null;

      Couple<Integer> indices = indicesOfImmediateSource((SqlTableType)type, expression);
      // No column of the query result comes from this expression.
      if (indices.first < 0) return null;

      return new MyValueToColumnHandler(editor, file, element, indices.first, indices.second);
    }
  }

  private static class MyColumnToValueHandler extends HighlightUsagesHandlerBase<PsiElement> {
    final PsiElement myTarget;
    final SqlDmlInstruction myDml;
    /**
     * Position of the referenced column in the insert column list, matched against value positions
     * and query result columns.
     */
    final int myIndex;

    protected MyColumnToValueHandler(Editor editor, PsiFile file, PsiElement element, SqlDmlInstruction dml, int index) {
      super(editor, file);
      myTarget = element;
      myDml = dml;
      myIndex = index;
    }

    @NotNull
    @Override
    public List<PsiElement> getTargets() {
      return ContainerUtil.newSmartList(myTarget);
    }

    @Override
    protected void selectTargets(List<PsiElement> targets, @NotNull Consumer<List<PsiElement>> selectionConsumer) {
      selectionConsumer.consume(targets);
    }

    @Override
    public void computeUsages(List<PsiElement> targets) {
      // Both places are searched; each method returns early when its part of the insert is absent.
      computeUsagesInValues();
      computeUsagesInQuery();
    }

    private void computeUsagesInValues() {
      SqlValuesExpression expression = PsiTreeUtil.getChildOfType(myDml, SqlValuesExpression.class);
      if (expression == null) return;

      // Only parenthesized rows are searched; other items of the VALUES list are skipped.
      for (SqlExpression parenthesized : expression.getExpressions().filter(SqlParenthesizedExpression.class)) {
        // Error elements count as slots next to expressions, so a broken value does not shift
        // later positions. Skipping myIndex items then picks the zero-based item at that position;
        // for a row shorter than that, the result is null and the row is skipped.
        PsiElement child = SqlImplUtil.sqlChildren(parenthesized)
          .filter(Conditions.instanceOf(PsiErrorElement.class, SqlExpression.class))
          .skip(myIndex)
          .first();

        if (child != null) addOccurrence(child);
      }
    }

    private void computeUsagesInQuery() {
      SqlQueryExpression query = PsiTreeUtil.getChildOfType(myDml, SqlQueryExpression.class);
      if (query == null) return;

      SqlType type = query.getSqlType();
      if (!(type instanceof SqlTableType)) return;

      // Source of the query result column at the same position as the referenced insert column.
      PsiElement element = ((SqlTableType)type).getImmediateSourceColumnElement(myIndex);
      PomTarget pomTarget = SqlImplUtil.getPomTarget(element);
      if (pomTarget instanceof SqlImplicitTarget) element = ((SqlImplicitTarget)pomTarget).getContext();

      if (element == null) return;

      SqlSelectClause selectClause = query.getSelectClause();
      // A source outside this query's select clause is not highlighted.
      if (!PsiTreeUtil.isAncestor(selectClause, element, true)) return;

      addOccurrence(element);
    }

    @Nullable
    public static HighlightUsagesHandlerBase createForElement(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement element) {
      // Only SQL files are handled.
      if (!(file instanceof SqlFile)) return null;

      SqlReferenceExpression ref = PsiTreeUtil.getParentOfType(element, SqlReferenceExpression.class);
      // The caret reference must name a column.
      if (ref == null || ref.getReferenceElementType().getTargetKind() != ObjectKind.COLUMN) return null;

      SqlReferenceList refList = PsiTreeUtil.getParentOfType(ref, SqlReferenceList.class);
      if (refList == null) return null;

      SqlTableColumnsList tableColList = PsiTreeUtil.getParentOfType(refList, SqlTableColumnsList.class);
      if (tableColList == null) return null;

      SqlDmlInstruction dml = PsiTreeUtil.getParentOfType(tableColList, SqlDmlInstruction.class);
      // The DML instruction must sit directly in an INSERT statement.
      if (dml == null || !(dml.getParent() instanceof SqlInsertStatement)) return null;

      List<SqlReferenceExpression> list = refList.getReferenceList();
      // The reference's position in the column list becomes the index shared with VALUES rows and
      // query result columns.
      int id = list.indexOf(ref);

      return new MyColumnToValueHandler(editor, file, element, dml, id);
    }

    @Override
    public boolean highlightReferences() {
      return true;
    }
  }
}
