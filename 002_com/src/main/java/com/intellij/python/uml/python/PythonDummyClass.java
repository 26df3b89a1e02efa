/*
 * Stands in for a Python class node that is built from an expression, a project and a file rather
 * than parsed from a class body. Identity and navigation members read from the expression, and
 * some of them check it for null first. Member, attribute and hierarchy queries mostly answer with
 * empty arrays, empty lists or null, so code that walks class contents finds nothing. Tree, text
 * and structural members throw DummyUmlNodeAccessException. Writes such as delete, putUserData and
 * putCopyableUserData are silently dropped.
 */
package com.intellij.python.uml.python;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.ui.IconManager;
import com.intellij.ui.PlatformIcons;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.python.psi.Property;
import com.jetbrains.python.psi.PyArgumentList;
import com.jetbrains.python.psi.PyCallable;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyStatementList;
import com.jetbrains.python.psi.PyStringLiteralExpression;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.PyTypeParameterList;
import com.jetbrains.python.psi.StructuredDocString;
import com.jetbrains.python.psi.stubs.PyClassStub;
import com.jetbrains.python.psi.types.PyClassLikeType;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.TypeEvalContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Placeholder class node backed by an expression; most structural PSI operations are unsupported
 * and throw {@link DummyUmlNodeAccessException}.
 */
public class PythonDummyClass implements PyClass {
  /**
   * Subclasses IncorrectOperationException, so a caller that already catches that type around PSI
   * calls also catches every refusal from this node.
   */
  public static class DummyUmlNodeAccessException extends IncorrectOperationException {
    /**
     * Package-private, so only code in this package can create it; the message is the same for
     * every refused member.
     */
    DummyUmlNodeAccessException() {
      super("This method of a Dummy node is can't be accessed");
    }
  }

  /**
   * Nullable: the name, presentation, navigation and text range members check it; several other
   * members read it directly without a null check.
   */
  private final PyExpression myExpression;
  /**
   * Returned by getProject as is, so the project is available even when there is no expression.
   */
  private final Project myProject;
  /**
   * Nullable; the same file is returned both as the parent and as the containing file.
   */
  private final PyFile myFile;

  /**
   * Stores the three values without checking them, so whether later calls succeed depends on which
   * of them are null.
   */
  public PythonDummyClass(@Nullable final PyExpression expression,
                          @NotNull final Project project,
                          @Nullable final PyFile file) {
    myExpression = expression;
    myProject = project;
    myFile = file;
  }

  /**
   * Throws, whereas findMethodByName returns null; a caller that wants a quiet "no method" answer
   * must use the single-result form.
   */
  @NotNull
  @Override
  public List<PyFunction> multiFindMethodByName(@NotNull String name, boolean inherited, @Nullable TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }


  @Override
  public String getName() {
    // The short name comes from the expression's own getName, and is null when the node was built
    // without an expression.
    return myExpression != null ? myExpression.getName() : null;
  }

  @Override
  public ASTNode getNameNode() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  @NotNull
  public PyStatementList getStatementList() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PyArgumentList getSuperClassExpressionList() {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * Empty, so any walk over base-class expressions finds no bases and stops here.
   */
  @Override
  public PyExpression @NotNull [] getSuperClassExpressions() {
    return PyExpression.EMPTY_ARRAY;
  }

  /**
   * Empty like getSuperClassExpressions, so type-based and PSI-based hierarchy walks agree that
   * there are no supers.
   */
  @Override
  public @NotNull List<PyClassLikeType> getSuperClassTypes(@NotNull TypeEvalContext context) {
    return Collections.emptyList();
  }

  @Override
  public PyClass @NotNull [] getSuperClasses(TypeEvalContext context) {
    return PyClass.EMPTY_ARRAY;
  }

  /**
   * Empty, so a member listing of this node shows no methods.
   */
  @Override
  public PyFunction @NotNull [] getMethods() {
    return PyFunction.EMPTY_ARRAY;
  }

  /**
   * Returns null for every name, inherited or not, so lookups report "absent" instead of throwing.
   */
  @Override
  public PyFunction findMethodByName(@Nullable @NonNls String name, boolean inherited, TypeEvalContext context) {
    return null;
  }

  @Override
  public PyFunction findInitOrNew(boolean inherited, TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @NotNull
  @Override
  public List<PyFunction> multiFindInitOrNew(boolean inherited, @Nullable TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public Property findProperty(@NotNull String name, boolean inherited, TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  @NotNull
  public Map<String, Property> getProperties() {
    throw new DummyUmlNodeAccessException();
  }

  @NotNull
  @Override
  public Map<String, Property> getPropertiesInherited(@Nullable TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean visitMethods(Processor<? super PyFunction> processor, boolean inherited, TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean visitClassAttributes(Processor<? super PyTargetExpression> processor,
                                      boolean inherited,
                                      TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * Own and inherited class-attribute lists are both empty, and findClassAttribute returns null
   * for any name.
   */
  @Override
  public List<PyTargetExpression> getClassAttributes() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public List<PyTargetExpression> getClassAttributesInherited(@NotNull TypeEvalContext context) {
    return Collections.emptyList();
  }

  @Override
  public PyTargetExpression findClassAttribute(@NotNull String name, boolean inherited, TypeEvalContext context) {
    return null;
  }

  @Override
  @NotNull
  public List<PyTargetExpression> getInstanceAttributes() {
    return Collections.emptyList();
  }

  /**
   * Throws rather than returning null as findClassAttribute does; callers need to tell these two
   * lookups apart.
   */
  @Override
  public PyTargetExpression findInstanceAttribute(String name, boolean inherited) {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * Empty, so nested-class listings show nothing; findNestedClass throws for any name.
   */
  @Override
  public PyClass[] getNestedClasses() {
    return PyClass.EMPTY_ARRAY;
  }

  @Override
  public PyClass findNestedClass(String name, boolean inherited) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean isNewStyleClass(TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @NotNull
  @Override
  public List<PyClass> getAncestorClasses(TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public @NotNull List<PyClassLikeType> getAncestorTypes(@NotNull TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public Property scanProperties(Processor<? super Property> processor, boolean inherited) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public Property findPropertyByCallable(PyCallable callable) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public String getQualifiedName() {
    // Same value as getName, with no prefix added: an expression named Foo gives Foo for both the
    // short and the qualified name.
    return myExpression != null ? myExpression.getName() : null;
  }

  @Override
  public List<String> getSlots(TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * Null means no own slots are declared; getSlots throws instead of answering.
   */
  @Override
  @Nullable
  public List<String> getOwnSlots() {
    return null;
  }

  @Override
  public String getDocStringValue() {
    throw new DummyUmlNodeAccessException();
  }

  @Nullable
  @Override
  public StructuredDocString getStructuredDocString() {
    return null;
  }

  /**
   * Feeds nothing to the processor and returns true, which under the scope-processor convention
   * means resolution continues past this node.
   */
  @Override
  public boolean processClassLevelDeclarations(@NotNull PsiScopeProcessor processor) {
    return true;
  }

  /**
   * Same as processClassLevelDeclarations: no instance-level declarations are offered and
   * processing goes on.
   */
  @Override
  public boolean processInstanceLevelDeclarations(@NotNull PsiScopeProcessor processor, @Nullable PsiElement location) {
    return true;
  }

  /**
   * No metaclass type, and no metaclass expression either, for any context.
   */
  @Nullable
  @Override
  public PyType getMetaClassType(@NotNull TypeEvalContext context) {
    return null;
  }

  @Nullable
  @Override
  public PyExpression getMetaClassExpression() {
    return null;
  }

  @Override
  public PyStringLiteralExpression getDocStringExpression() {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * The keyed type lookup throws, while the single-argument getType returns null.
   */
  @Override
  public PyType getType(@NotNull TypeEvalContext context, @NotNull TypeEvalContext.Key key) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public ItemPresentation getPresentation() {
    // Borrows the expression's presentation; null when there is no expression.
    return myExpression != null ? myExpression.getPresentation() : null;
  }

  @Override
  public void navigate(boolean requestFocus) {
    // Without an expression the call does nothing, which matches canNavigate returning false in
    // that case.
    if (myExpression != null) {
      myExpression.navigate(requestFocus);
    }
  }

  @Override
  public boolean canNavigate() {
    // True only when an expression exists and that expression can itself navigate.
    return myExpression != null && myExpression.canNavigate();
  }

  @Override
  public PsiElement getNameIdentifier() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public IStubElementType getElementType() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PyClassStub getStub() {
    // Null, so anything that reads stub data gets none from this node.
    return null;
  }

  @NotNull
  @Override
  public Project getProject() throws PsiInvalidElementAccessException {
    return myProject;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    // Reads the expression with no null check, unlike getName and getPresentation.
    return myExpression.getLanguage();
  }

  @Override
  public PsiManager getManager() {
    return myExpression.getManager();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * The parent is the stored file itself, so an upward tree walk goes straight from this node to
   * the file.
   */
  @Override
  public PsiElement getParent() {
    return myFile;
  }

  @Override
  public PsiElement getFirstChild() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement getLastChild() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement getNextSibling() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement getPrevSibling() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiFile getContainingFile() throws PsiInvalidElementAccessException {
    return myFile;
  }

  @Override
  public TextRange getTextRange() {
    // The expression's range in its own file; null when there is no expression.
    return myExpression != null ? myExpression.getTextRange() : null;
  }

  @Override
  public int getStartOffsetInParent() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public int getTextLength() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement findElementAt(int offset) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiReference findReferenceAt(int offset) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public int getTextOffset() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public String getText() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public char @NotNull [] textToCharArray() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement getNavigationElement() {
    // Navigation resolves to whatever the expression names as its own navigation element.
    return myExpression.getNavigationElement();
  }

  @Override
  public PsiElement getOriginalElement() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean textMatches(@NotNull @NonNls CharSequence text) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean textMatches(@NotNull PsiElement element) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean textContains(char c) {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * No-op, so visitors never see this node or its children; acceptChildren is the same.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {}

  @Override
  public boolean isSubclass(PyClass parent, @Nullable TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean isSubclass(@NotNull String superClassQName, @Nullable TypeEvalContext context) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public void acceptChildren(@NotNull PsiElementVisitor visitor) {}

  @Override
  public PsiElement copy() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public void checkAdd(@NotNull PsiElement element) throws IncorrectOperationException {}

  @Override
  public PsiElement addRange(PsiElement first, PsiElement last) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement addRangeBefore(@NotNull PsiElement first, @NotNull PsiElement last, PsiElement anchor) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * No-op: a delete request leaves the node and the expression unchanged.
   */
  @Override
  public void delete() throws IncorrectOperationException {}

  @Override
  public void checkDelete() throws IncorrectOperationException {}

  @Override
  public void deleteChildRange(PsiElement first, PsiElement last) throws IncorrectOperationException {}

  @Override
  public PsiElement replace(@NotNull PsiElement newElement) throws IncorrectOperationException {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isWritable() {
    // Writability is the expression's; there is no null check here.
    return myExpression.isWritable();
  }

  @Override
  public PsiReference getReference() {
    // Delegates to the expression's single reference.
    return myExpression.getReference();
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // Always empty, whatever references the expression may have.
    return PsiReference.EMPTY_ARRAY;
  }

  @Override
  public <T> T getCopyableUserData(@NotNull Key<T> key) {
    throw new DummyUmlNodeAccessException();
  }

  /**
   * The value is dropped, and getCopyableUserData throws rather than reading anything back.
   */
  @Override
  public <T> void putCopyableUserData(@NotNull Key<T> key, @Nullable T value) {}

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     @Nullable PsiElement lastParent,
                                     @NotNull PsiElement place) {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public PsiElement getContext() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean isPhysical() {
    // Non-physical, so this node is not part of any file's source tree.
    return false;
  }

  @NotNull
  @Override
  public GlobalSearchScope getResolveScope() {
    throw new DummyUmlNodeAccessException();
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // Search for usages is limited to the expression's scope, while getResolveScope throws.
    return myExpression.getUseScope();
  }

  @Override
  public ASTNode getNode() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public boolean isEquivalentTo(PsiElement another) {
    // Equivalence is the expression's: the node counts as equivalent to whatever its expression is
    // equivalent to.
    return myExpression.isEquivalentTo(another);
  }

  @Override
  public Icon getIcon(@Iconable.IconFlags int flags) {
    // The flags are ignored; every dummy node shows the platform's generic class icon.
    return IconManager.getInstance().getPlatformIcon(PlatformIcons.Class);
  }

  @Override
  public PyDecoratorList getDecoratorList() {
    throw new DummyUmlNodeAccessException();
  }

  @Override
  public <T> T getUserData(@NotNull Key<T> key) {
    // Always null, and putUserData drops values, so user data never round-trips through this node.
    return null;
  }

  @Nullable
  @Override
  public PyClassLikeType getType(@NotNull TypeEvalContext context) {
    // Null type for any context, so type inference yields no class type for this node.
    return null;
  }

  @Nullable
  @Override
  public PyTypeParameterList getTypeParameterList() {
    // No type parameters, so generic-aware callers treat the node as non-generic.
    return null;
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {}
}
