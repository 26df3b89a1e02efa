/*
 * Keeps an editor state for one reference property of a database element in sync with that
 * element. Reset reads the element's current reference, turns it into an identity of the target
 * element found through the controller's matcher, and stores that identity, a portable reference
 * and its display text in the state. Apply writes back a portable reference to the target found by
 * that identity, or the state's stored reference when no target is found. Target lookup tries the
 * edited element first and then its original counterpart, and unresolved references fall back to
 * originals of the element or of its parents. Text is converted both ways with the DBMS naming
 * service.
 */
package com.intellij.database.schemaEditor.model.applier;

import com.intellij.database.Dbms;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.meta.BasicMetaPropertyId;
import com.intellij.database.model.meta.BasicMetaReference;
import com.intellij.database.model.meta.BasicMetaUtils;
import com.intellij.database.model.properties.BasicReference;
import com.intellij.database.model.properties.references.BasicParentReference;
import com.intellij.database.schemaEditor.ElementMatcher;
import com.intellij.database.schemaEditor.ElementMatcher.ElementIdentity;
import com.intellij.database.schemaEditor.model.DbEditorModelBase;
import com.intellij.database.schemaEditor.model.state.DbReferenceModelState;
import com.intellij.database.script.generator.NamingService;
import com.intellij.database.script.generator.NamingServices;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbReferenceModelApplier<E extends BasicElement> extends DbEditorModelBase.ApplierBase<E, DbReferenceModelState> {
  /**
   * Meta description of the reference property this applier reads and writes; its id also serves
   * as the applier's key in the model.
   */
  private final BasicMetaReference<E, ?> myReference;

  public DbReferenceModelApplier(@NotNull DbReferenceModelState state, @NotNull BasicMetaReference<E, ?> reference) {
    super(state);
    myReference = reference;
  }

  public BasicMetaReference<E, ?> getReference() {
    return myReference;
  }

  @Override
  public void enable(@NotNull E element) {
    // Enablement is decided by the controller from this model's identity, the element and the
    // reference's property id, then pushed into the state.
    getState().setEnabled(getController().isEnabled(getModel().getIdentity(), element, myReference.id));
  }

  @Override
  protected void applyImpl(@NotNull E element) {
    // Writes whatever the state points at; when the target is not found, the stored reference is
    // written instead, which may be null and so clears the property.
    BasicReference ref = getReferenceValue(element);
    myReference.set(element, ref);
  }

  @Override
  public boolean differsFrom(@NotNull E element) {
    // Compares the reference the state would apply with the one the element currently holds.
    BasicReference ref1 = getReferenceValue(element);
    BasicReference ref2 = myReference.get(element);
    // Equivalence through the reference descriptor is checked only when both sides exist;
    // otherwise reference identity decides, so null against null is no difference and null against
    // a value is one.
    if (ref1 != null && ref2 != null) {
      return !BasicMetaUtils.isEquivalent(element, element, myReference.getReferenceDesc(), ref1, ref2);
    }
    else {
      return ref1 != ref2;
    }
  }

  @Override
  public @NotNull BasicMetaPropertyId<BasicReference> getModelInternalKey() {
    BasicMetaPropertyId id = myReference.id;
    return id;
  }

  /**
   * Prefers a live target found by the stored identity; the state's stored reference is the
   * fallback when the identity is null or matches nothing.
   */
  private @Nullable BasicReference getReferenceValue(@NotNull E element) {
    DbReferenceModelState state = getState();
    BasicElement target = getTarget(element, state.getTargetId());
    if (target == null) return state.getActualRef();
    return asPortableRef(element, target);
  }

  /**
   * Both overloads return null on null input instead of building a portable reference.
   */
  private BasicReference asPortableRef(@NotNull E element, @Nullable BasicElement target) {
    return target == null ? null : BasicMetaUtils.createPortableReference(element, target, myReference.getReferenceDesc());
  }

  private BasicReference asPortableRef(@NotNull E element, @Nullable BasicReference ref) {
    return ref == null ? null : BasicMetaUtils.createPortableReference(element, myReference.getReferenceDesc(), ref);
  }

  @Override
  protected void resetImpl(@NotNull E element) {
    // Rebuilds the state from the element and replaces the text with the text of the rebuilt
    // reference.
    setTargetId(element, identifyTarget(element, myReference), myReference.get(element), false);
  }

  /**
   * When the identity finds no target, the given reference is made portable instead; with keepText
   * the text already in the state is kept, otherwise it is regenerated from the new reference,
   * giving an empty string when that reference is null.
   */
  private void setTargetId(@NotNull E element, @Nullable ElementIdentity<?> targetId, @Nullable BasicReference ref, boolean keepText) {
    BasicElement target = getTarget(element, targetId);
    BasicReference targetRef = target == null ? asPortableRef(element, ref) : asPortableRef(element, target);
    getState().setTargetId(targetId, targetRef, keepText ? getState().getValue() : getText(targetRef));
  }

  // Looks the target up in the element first, then in its original counterpart
  private BasicElement getTarget(@NotNull E element, @Nullable ElementIdentity<?> targetId) {
    if (targetId == null) return null;
    ElementMatcher matcher = getController().getMatcher();
    BasicElement target = matcher.find(element, targetId);
    if (target != null) return target;
    E original = matcher.getOriginal(element);
    // Without an original there is nowhere else to look, so the result is null.
    if (original == null) return null;
    return matcher.find(original, targetId);
  }

  /**
   * Returns null when the element holds no reference value, so a reset leaves the state without a
   * target identity.
   */
  private <T extends BasicElement> @Nullable ElementIdentity<T> identifyTarget(@NotNull E element, BasicMetaReference<E, T> metaRef) {
    BasicReference ref = metaRef.get(element);
    if (ref == null) return null;
    return identify(getModel().getController().getMatcher(), getModel().getIdentity(), element, metaRef, ref);
  }

  /**
   * Resolves in the element first and only if that yields nothing in its original; the identity is
   * built relative to whichever element resolved the reference.
   */
  public static <E extends BasicElement, T extends BasicElement> @Nullable ElementIdentity<T> identify(ElementMatcher matcher,
                                                                                                       @NotNull ElementIdentity<E> identity,
                                                                                                       @NotNull E element,
                                                                                                       BasicMetaReference<E, T> metaRef,
                                                                                                       BasicReference ref) {
    ElementIdentity<T> targetId = identify(identity, element, metaRef, ref, matcher);
    if (targetId != null) return targetId;
    E original = matcher.getOriginal(element);
    return original == null ? null : identify(identity, original, metaRef, ref, matcher);
  }

  private static <E extends BasicElement, T extends BasicElement>
  @Nullable ElementIdentity<T> identify(@NotNull ElementIdentity<E> identity, @Nullable E element,
                                        BasicMetaReference<E, T> metaRef,
                                        @NotNull BasicReference ref,
                                        @NotNull ElementMatcher matcher) {
    if (element == null) return null;
    // Direct resolution of the reference inside the element's own model.
    T target = BasicMetaUtils.resolve(element, metaRef, ref);
    if (target == null) {
      // When direct resolution fails, the target is looked for on the original side and mapped
      // back: its identity, taken relative to itself, is searched in the element, so the result
      // stays null if the element's side has no counterpart.
      T origTarget = findNotPulled(identity, element, metaRef, ref, matcher);
      if (origTarget != null) {
        target = matcher.find(element, matcher.identify(origTarget, origTarget));
      }
    }
    return target == null ? null : matcher.identify(element, target);
  }

  // Resolves the reference against the original element, or against the original of the nearest parent that has one
  private static @Nullable <E extends BasicElement, T extends BasicElement> T findNotPulled(ElementIdentity<E> identity,
                                                                                            @NotNull E element,
                                                                                            @NotNull BasicMetaReference<E, T> metaRef,
                                                                                            @NotNull BasicReference ref,
                                                                                            ElementMatcher matcher) {
    // When the element has an original, only that one is tried; parents are walked only for
    // elements without one.
    E orig = matcher.getOriginal(element);
    if (orig != null) {
      return BasicMetaUtils.resolve(orig, metaRef, ref);
    }

    return findNotPulledInParent(element, metaRef, ref, identity, matcher);
  }

  private static @Nullable <E extends BasicElement, T extends BasicElement> T findNotPulledInParent(@NotNull E element,
                                                                                                   @NotNull BasicMetaReference<E, T> metaRef,
                                                                                                   @NotNull BasicReference ref,
                                                                                                   @NotNull ElementIdentity<?> identity,
                                                                                                   ElementMatcher matcher) {
    // Climbs the identity's parents recursively until one has an original; reaching a parent-less
    // identity without finding one yields null.
    ElementIdentity<?> parent = matcher.getParent(identity);
    if (parent == null) return null;
    BasicElement origP = matcher.getOriginal(parent);
    if (origP == null) return findNotPulledInParent(element, metaRef, ref, parent, matcher);

    // Takes the first candidate under the original parent, for the element's meta object, that the
    // reference matches; null when none matches.
    return (T)metaRef.getReferenceDesc().candidates(origP, BasicMetaUtils.getMetaObject(element)).find(candidate -> ref.matches(element, metaRef.getReferenceDesc(), candidate));
  }

  @Override
  public void resolve(@NotNull E element) {
    DbReferenceModelState state = getState();
    ElementIdentity<?> targetId = state.getTargetId();
    // Without a target identity the element is re-identified as in reset, but the text already in
    // the state is kept.
    if (targetId == null) {
      setTargetId(element, identifyTarget(element, myReference), myReference.get(element), true);
    }
    else {
      // With an identity, reference and text are updated only when the target is found; otherwise
      // the state is left unchanged.
      BasicElement target = getTarget(element, targetId);
      BasicReference ref = asPortableRef(element, target);
      if (ref != null)
        state.updateRef(ref, getText(ref));
    }
  }

  public @Nullable BasicReference parseReference(@NotNull String text) {
    // Empty text means no reference; otherwise the text is tokenised with the lexer of the
    // controller's DBMS SQL dialect and split using that DBMS's naming service.
    if (text.isEmpty()) return null;
    Dbms dbms = getController().getDbms();
    NamingService ns = NamingServices.getNamingService(dbms);
    // Throws NullPointerException when no parser definition is registered for the dialect's
    // language.
    ParserDefinition definition = Objects.requireNonNull(LanguageParserDefinitions.INSTANCE.forLanguage(DbSqlUtil.getLanguage(dbms)));
    return BasicParentReference.parseRef(text, ns, definition.createLexer(getController().getProject()));
  }

  public @NotNull String getText(@Nullable BasicReference ref) {
    // A null reference gives an empty string, which parseReference in turn maps back to null.
    return ref == null ? "" : getText(NamingServices.getNamingService(getController().getDbms()), ref);
  }

  // Builds a dot-separated qualified name, outermost parent first
  private static String getText(@NotNull NamingService ns, @NotNull BasicReference ref) {
    StringBuilder res = new StringBuilder();
    // The loop has no bound; it ends at the first index whose parent name is null, so a reference
    // with no names yields an empty string.
    for (int i = 0; ; i++) {
      String name = ref.getParentName(i);
      if (name == null) return res.toString();
      // Each name is prepended, so with a at index 0 and b at index 1 the result grows from a to
      // .a to b.a.
      if (res.length() != 0) res.insert(0, ".");
      // Only the name at index 0 passes the reference's plain flag to the script conversion.
      res.insert(0, ns.catToScript(name, ObjectKind.NONE, i == 0 && ref.isPlain()));
    }
  }
}
