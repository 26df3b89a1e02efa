/*
 * Shows inlay hints before each value in a parenthesized VALUES row, each hint carrying the name
 * of the column that value fills, but only when the option is enabled.
 * SqlValuesParameterInfoHandler maps the row to expression lists, and the first matched list is
 * used both to build hints and to decide whether the option is offered. No blacklist is provided
 * or supported.
 */
package com.intellij.sql;

import com.intellij.codeInsight.hints.HintInfo;
import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.hints.Option;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.dialects.functions.SqlFunctionsUtil;
import com.intellij.sql.psi.SqlParenthesizedExpression;
import com.intellij.sql.psi.SqlValuesExpression;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlInlayValuesParameterHintsHandler implements InlayParameterHintsProvider {
  /**
   * The option is off by default, so no hints appear until it is turned on.
   */
  private static final Option COLUMN_NAMES_IN_INSERT_VALUES = new Option("sql.show.column.names.in.insert.values", "Show column names in insert values", false);

  @NotNull
  @Override
  public List<InlayInfo> getParameterHints(@NotNull PsiElement element) {
    if (!COLUMN_NAMES_IN_INSERT_VALUES.get()) return ContainerUtil.emptyList();

    SqlFunctionsUtil.ExpressionList list = getExpressionList(element);
    // A missing or invalid list yields no hints rather than partial ones.
    if (list == null || !list.isValid()) return ContainerUtil.emptyList();

    List<InlayInfo> result = new ArrayList<>();
    // One hint per argument, placed at the start of the value; a null name becomes an empty label.
    list.processArgumentTypes((e, name, t) -> result.add(new InlayInfo(StringUtil.notNullize(name), e.getTextRange().getStartOffset())));
    return result;
  }

  @Nullable
  private static SqlFunctionsUtil.ExpressionList getExpressionList(@NotNull PsiElement element) {
    if (!(element instanceof SqlParenthesizedExpression)) return null;
    // Parenthesized expressions that are not inside a VALUES expression are ignored.
    if (PsiTreeUtil.getParentOfType(element, SqlValuesExpression.class) == null) return null;

    SqlFunctionsUtil.ExpressionList[] lists = SqlValuesParameterInfoHandler.getLists((SqlParenthesizedExpression)element);
    // Takes the first list for which isMatched holds, or null when none does.
    return JBIterable.of(lists).filter(SqlFunctionsUtil.ExpressionList::isMatched).first();
  }

  @Nullable
  @Override
  public HintInfo getHintInfo(@NotNull PsiElement element) {
    SqlFunctionsUtil.ExpressionList list = getExpressionList(element);
    // The option is offered only where a matched list exists, that is where hints could appear.
    return list != null ? new HintInfo.OptionInfo(COLUMN_NAMES_IN_INSERT_VALUES) : null;
  }

  @NotNull
  @Override
  public Set<String> getDefaultBlackList() {
    return Collections.emptySet();
  }

  @Override
  public boolean isBlackListSupported() {
    return false;
  }

  @NotNull
  @Override
  public List<Option> getSupportedOptions() {
    return ContainerUtil.newSmartList(COLUMN_NAMES_IN_INSERT_VALUES);
  }
}
