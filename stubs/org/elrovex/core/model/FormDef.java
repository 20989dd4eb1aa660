// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.io.*;
import java.util.*;

import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.*;
import org.elrovex.core.model.instance.*;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.PropertyUtils;
import org.elrovex.core.util.externalizable.*;
import org.elrovex.debug.Event;
import org.elrovex.debug.EventNotifier;
import org.elrovex.debug.EventNotifierSilent;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.kxml2.kdom.Element;

import com.torlatro.commons.utils.KmlUtils;
import com.torlatro.elrovex.exception.InlineCalculationException;
import com.torlatro.elrovex.external.ExternalDataManager;
import com.torlatro.elrovex.form.DurationClock;
import com.torlatro.elrovex.form.GroupReferencesReplacer;
import com.torlatro.elrovex.form.GroupReferencesReplacerDefaultImpl;
import com.torlatro.elrovex.listener.Link;
import com.torlatro.elrovex.listener.LinksCollector;
import com.torlatro.elrovex.util.Utils;

/**
 * A parsed form: its main instance, binds, body, translations and label outputs. Whenever an
 * answer changes, every bind is evaluated again in document order until nothing changes (a
 * calculation that reads no field is made once). Positions in the form (FormIndex) are listed by
 * walking the body over the instance.
 */
public class FormDef {
  private static int maxRepeats = Integer.MAX_VALUE;
  private static DurationClock defaultDurationClock;
  private static GroupReferencesReplacer groupReferencesReplacer = new GroupReferencesReplacerDefaultImpl();

  /** A bind: the nodes it applies to, their type, and its expressions. */
  static class Bind {
    TreeReference nodeset;
    int dataType = -1;
    XPathConditional relevant, required, readonly, constraint, calculate;
    String preload, preloadParams;
    boolean note;
    boolean calculatedOnce; // a calculation that reads no field (uuid(), now(), ...) is made once, while its node is empty
    boolean drawsNewValues; // it calls uuid(), now(), ... (which XPathFuncExpr never finds equal): refreshing the triggerables leaves it
    final List<String[]> attributes = new ArrayList<>(); // namespace, name, value
  }

  String title;
  FormInstance mainInstance;
  EvaluationContext evaluationContext;
  final List<IFormElement> children = new ArrayList<>();
  final List<QuestionDef> questions = new ArrayList<>();
  final List<Bind> binds = new ArrayList<>();
  final Map<String, Element> repeatTemplates = new HashMap<>(); // by the repeat's generic reference
  Localizer localizer;
  boolean refreshing; // the triggerables are refreshed: the calculations made once are made again
  final List<Object> outputFragments = new ArrayList<>();
  SubmissionProfile submissionProfile;
  private String caseId;
  private ExternalDataManager externalDataManager;
  private EventNotifier eventNotifier = new EventNotifierSilent();

  public FormDef(){}
  public static void setDefaultMaximumRepeatsPerGroup(int max){maxRepeats = max;}
  public static void setDefaultDurationClock(DurationClock clock){defaultDurationClock = clock;}
  public static DurationClock getDefaultDurationClock(){return defaultDurationClock;}

  /** Sets what an output naming a group (not a field) shows; by default nothing. */
  public static void setGroupReferencesReplacer(GroupReferencesReplacer replacer){groupReferencesReplacer = replacer;}

  /** The question bound to the reference (its repeat positions aside), or null. */
  public static QuestionDef findQuestionByRef(TreeReference ref, FormDef form) {
    String key = ref.genericize().toString(false);
    for (QuestionDef q : form.questions) {
      if (((TreeReference) q.getBind().getReference()).toString(false).equals(key)) {
        return q;
      }
    }
    return null;
  }

  public String getTitle(){return title;}
  public List<IFormElement> getChildren(){return children;}

  public IFormElement getChild(FormIndex index) {
    IFormElement e = null;
    List<IFormElement> list = children;
    for (int i : index.local) {
      e = list.get(i);
      list = e instanceof GroupDef ? ((GroupDef) e).children : null;
    }
    return e;
  }

  public void setCaseId(String caseId){this.caseId = caseId;}
  public String getCaseId(){return caseId;}
  public EvaluationContext getEvaluationContext(){return evaluationContext;}
  public void setExternalDataManager(ExternalDataManager edm){externalDataManager = edm;}
  public ExternalDataManager getExternalDataManager(){return externalDataManager;}
  public void setEventNotifier(EventNotifier n){eventNotifier = n;}
  public FormInstance getMainInstance(){return mainInstance;}
  public FormInstance getInstance(){return mainInstance;}
  public Localizer getLocalizer(){return localizer;}
  public List<Object> getOutputFragments(){return outputFragments;}
  public SubmissionProfile getSubmissionProfile(){return submissionProfile;}

  /**
   * Readies the instance: a new one loses the repeat templates and gets its preloads (start time,
   * date, properties, ids); both get their calculations and states. An evaluation error comes
   * wrapped, as the cause of a RuntimeException.
   */
  public void initialize(boolean newInstance, InstanceInitializationFactory factory) {
    eventNotifier.publishEvent(new Event("Initializing the form" + (newInstance ? " with a new instance" : "")));
    mainInstance.getRefreshedDurationMillis();
    try {
      if (newInstance) {
        XFormReader.removeTemplates(mainInstance.getRoot());
        applyPreloads(false);
      }
      recompute();
    } catch (RuntimeException e) {
      throw new RuntimeException("Error evaluating the form: " + e.getMessage(), e);
    }
  }

  /**
   * Sets the end-of-form metadata (end time) and evaluates every bind again, also the calculations
   * made once (phone-call-duration() after a call is logged) but for those that draw new values.
   */
  public void refreshMetadataAndTriggerables() {
    applyPreloads(true);
    refreshing = true;
    try {
      recompute();
    } finally {
      refreshing = false;
    }
  }

  /** Takes a saved instance (read from its XML) in place of the current one. */
  public void importInstance(TreeElement root) {
    mainInstance.setRoot(root);
    prepareInstance();
  }

  /** Writes each bind with its expressions, for debugging. */
  public void printTriggerables(String path) {
    try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
      for (Bind b : binds) {
        out.println(b.nodeset.toString(false) + " relevant=" + text(b.relevant) + " required=" + text(b.required)
            + " readonly=" + text(b.readonly) + " constraint=" + text(b.constraint) + " calculate=" + text(b.calculate));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String text(XPathConditional c){return c == null ? "" : c.xpath;}

  /** Parsed forms are not cached: this always fails, and the loader parses the XML again. */
  public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
    throw new DeserializationException("parsed forms are not cached");
  }

  /** Fills the itemset's choices from the nodes its nodeset selects at ref. */
  public void populateDynamicChoices(ItemsetBinding itemset, TreeReference ref) {
    itemset.choices = choices(itemset, itemset.nodeset, ref);
  }

  /** The question's static choices; for an itemset, every node of its nodeset, filters aside. */
  public List<SelectChoice> getChoicesByDefinition(QuestionDef q) {
    ItemsetBinding is = q.getDynamicChoices();
    return is == null ? q.getChoices() : choices(is, new XPathPathExpr(is.nodeset.getReference().genericize()), mainInstance.getRoot().getRef());
  }

  private List<SelectChoice> choices(ItemsetBinding is, XPathPathExpr nodeset, TreeReference ref) {
    List<SelectChoice> list = new ArrayList<>();
    EvaluationContext ec = new EvaluationContext(evaluationContext, ref);
    XPathNodeset nodes = nodeset.eval(mainInstance, ec);
    for (int i = 0; i < nodes.size(); i++) {
      EvaluationContext at = new EvaluationContext(ec, nodes.getRefAt(i));
      SelectChoice choice = new SelectChoice(XPathFuncExpr.toString(XPathFuncExpr.unpack(is.label.eval(mainInstance, at))),
          XPathFuncExpr.toString(XPathFuncExpr.unpack(is.value.eval(mainInstance, at))), is.labelIsItext);
      choice.setIndex(i);
      list.add(choice);
    }
    return list;
  }

  /** The template with its outputs filled in at contextRef (null stays null). */
  public String fillTemplateString(String template, TreeReference contextRef, Map<String, ?> variables) {
    return template == null ? null : fillTemplate(template, contextRef, null, null);
  }

  /**
   * Replaces each "${N}" with the value of output N evaluated at contextRef (for a group, what the
   * group references replacer gives). An output naming a field adds a Link (field, value, offset)
   * to links. An output that fails leaves "" and its message in errors, or throws
   * InlineCalculationException when errors is null.
   */
  public String fillTemplate(String template, TreeReference contextRef, LinksCollector links, Collection<String> errors) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int at = template.indexOf("${"); at >= 0; at = template.indexOf("${", from)) {
      int end = template.indexOf('}', at);
      if (end < 0 || !template.substring(at + 2, end).matches("\\d+")) {
        sb.append(template, from, at + 2);
        from = at + 2;
        continue;
      }
      sb.append(template, from, at);
      from = end + 1;
      XPathConditional output = (XPathConditional) outputFragments.get(Integer.parseInt(template.substring(at + 2, end)));
      try {
        Object value = output.getExpr().eval(mainInstance, new EvaluationContext(evaluationContext, contextRef));
        TreeReference ref = value instanceof XPathNodeset && ((XPathNodeset) value).size() == 1
            ? ((XPathNodeset) value).getRefAt(0) : null;
        TreeElement node = ref == null ? null : mainInstance.resolveReference(ref);
        String text = node != null && node.hasChildren() ? groupReferencesReplacer.getValueForGroup(node.getRef())
            : XPathFuncExpr.toString(XPathFuncExpr.unpack(value));
        if (links != null && ref != null) {
          links.addLink(new Link(ref, text, sb.length()));
        }
        sb.append(text);
      } catch (RuntimeException e) {
        if (errors == null) {
          throw new InlineCalculationException("Error in " + output.xpath + ": " + e.getMessage(), e);
        }
        errors.add(e.getMessage());
      }
    }
    return sb.append(template.substring(from)).toString();
  }

  /** Sets a node's value and evaluates the binds again. */
  public void setValue(IAnswerData data, TreeReference ref, TreeElement node, boolean midSurvey) {
    (node != null ? node : mainInstance.resolveReference(ref)).setValue(data);
    recompute();
  }

  /** Whether the node's constraint holds with value as its answer (the answer is left as it was). */
  public boolean isConstraintMet(TreeElement node, IAnswerData value) {
    Constraint c = node.getConstraint();
    if (c == null) {
      return true;
    }
    IAnswerData old = node.getValue();
    node.setValue(value);
    try {
      return ((XPathConditional) c.constraint).eval(mainInstance, new EvaluationContext(evaluationContext, node.getRef()));
    } finally {
      node.setValue(old);
    }
  }

  /** Adds an instance to the repeat whose next (not yet existing) instance the index names. */
  public void createNewRepeat(FormIndex index) {
    TreeReference ref = index.getReference();
    TreeElement parent = mainInstance.resolveReference(ref.getParentRef());
    if (parent.getChildrenWithName(ref.getNameLast()).size() >= maxRepeats) {
      throw new IllegalStateException("A repeat may have at most " + maxRepeats + " instances");
    }
    addRepeatInstance(parent, ref.genericize().toString(false));
    recompute();
  }

  /** Removes the repeat instance at the index; the later ones move up. */
  public void deleteRepeat(FormIndex index) {
    TreeElement node = mainInstance.resolveReference(index.getReference());
    ((TreeElement) node.getParent()).removeChild(node);
    recompute();
  }

  private void addRepeatInstance(TreeElement parent, String key) {
    Element template = repeatTemplates.get(key);
    TreeElement node = TreeElement.fromXml(template);
    node.setAttribute(XFormReader.NS_JR, "template", null);
    XFormReader.removeTemplates(node);
    List<String> order = new ArrayList<>();
    for (Element sibling : KmlUtils.getChildElements((Element) template.getParent())) {
      order.add(sibling.getName());
    }
    int at = 0;
    for (int i = 0; i < parent.getNumChildren(); i++) {
      at += order.indexOf(parent.getChildAt(i).getName()) < order.indexOf(node.getName()) ? 1 : 0;
    }
    parent.addChild(node, at);
    prepareInstance();
  }

  /**
   * Gives the instance's nodes what their binds, repeats and controls say (the type a bind gives,
   * else the control's, else text for a bound field; an enumerator field for a control drawn by
   * the enumerator plug-in, appearance custom-enumerator), and typed values for their text.
   */
  void prepareInstance() {
    for (QuestionDef q : questions) {
      for (TreeElement node : nodes((TreeReference) q.getBind().getReference())) {
        node.setEnumeratorField(q.appearance != null && (" " + q.appearance.toLowerCase() + " ").matches(".*\\scustom-enumerator[\\s(].*"));
        node.setDataType(q.controlType == Constants.CONTROL_SELECT_ONE ? Constants.DATATYPE_CHOICE
            : q.controlType == Constants.CONTROL_SELECT_MULTI ? Constants.DATATYPE_CHOICE_LIST
            : q.controlType >= Constants.CONTROL_UPLOAD ? Constants.DATATYPE_BINARY : Constants.DATATYPE_TEXT);
      }
    }
    for (Bind b : binds) {
      Boolean relevant = constant(b.relevant), required = constant(b.required), readonly = constant(b.readonly);
      for (TreeElement node : nodes(b.nodeset)) {
        if (b.dataType >= 0 || !node.hasChildren() && node.getDataType() == Constants.DATATYPE_NULL) {
          node.setDataType(Math.max(b.dataType, Constants.DATATYPE_TEXT));
        }
        node.setConstraint(b.constraint == null ? null : new Constraint(b.constraint));
        node.setPreloadHandler(b.preload);
        node.setNote(b.note);
        if (relevant != null) {
          node.setRelevant(relevant);
        }
        if (required != null) {
          node.setRequired(required);
        }
        if (readonly != null) {
          node.setReadOnly(readonly);
        }
        for (String[] a : b.attributes) {
          node.setBindAttribute(a[0], a[1], a[2]);
        }
      }
    }
    for (String repeat : repeatTemplates.keySet()) {
      for (TreeElement node : nodes(XPathReference.getPathExpr(repeat).getReference())) {
        node.setRepeatable(true);
      }
    }
    castValues(mainInstance.getRoot());
  }

  /** The value of true() or false(), for a state that needs no evaluation; else null. */
  private static Boolean constant(XPathConditional c) {
    String xpath = c == null ? "" : c.xpath.replace(" ", "");
    return xpath.equals("true()") ? Boolean.TRUE : xpath.equals("false()") ? Boolean.FALSE : null;
  }

  private static void castValues(TreeElement node) {
    if (node.getValue() instanceof UncastData) {
      node.setValue(cast(((UncastData) node.getValue()).getString(), node.getDataType()));
    }
    for (int i = 0; i < node.getNumChildren(); i++) {
      castValues(node.getChildAt(i));
    }
  }

  /** An answer of the type from its XML text; text that does not fit the type stays text. */
  static IAnswerData cast(String text, int dataType) {
    text = text.trim();
    Object value = dataType == Constants.DATATYPE_DATE || dataType == Constants.DATATYPE_DATE_TIME ? DateUtils.parseDateTime(text)
        : dataType == Constants.DATATYPE_TIME ? DateUtils.parseDateTime("1970-01-01T" + text) : text;
    try {
      return Utils.wrapData(value == null ? text : value, dataType);
    } catch (RuntimeException e) {
      return new StringData(text);
    }
  }

  /** The nodes of the main instance a reference selects. */
  private List<TreeElement> nodes(TreeReference ref) {
    XPathNodeset set = new XPathPathExpr(ref).eval(mainInstance, evaluationContext);
    List<TreeElement> list = new ArrayList<>();
    for (int i = 0; i < set.size(); i++) {
      list.add(mainInstance.resolveReference(set.getRefAt(i)));
    }
    return list;
  }

  private void applyPreloads(boolean end) {
    Date now = new Date();
    for (Bind b : binds) {
      if (b.preload == null || end != "end".equals(b.preloadParams)) {
        continue;
      }
      for (TreeElement node : nodes(b.nodeset)) {
        String property = "property".equals(b.preload) ? PropertyManager.__().getSingularProperty(b.preloadParams) : null;
        IAnswerData value = "timestamp".equals(b.preload) ? new DateTimeData(now)
            : "date".equals(b.preload) ? new DateData(DateUtils.roundDate(now))
            : "uid".equals(b.preload) ? new StringData(PropertyUtils.genUUID())
            : property != null ? new StringData(property) : node.getValue();
        node.setValue(value);
      }
    }
  }

  /**
   * Evaluates every bind (relevance, required, read-only, calculation) on each of its nodes, and
   * applies repeat counts, in document order, again until nothing changes (or the passes run out,
   * as with now() in a calculation).
   */
  void recompute() {
    boolean changed = true;
    for (int pass = 0; changed && pass <= binds.size() + 1; pass++) {
      changed = walk(children, new int[0], new int[0], mainInstance.getRoot().getRef(), null);
      for (Bind b : binds) {
        for (TreeElement node : nodes(b.nodeset)) {
          EvaluationContext ec = new EvaluationContext(evaluationContext, node.getRef());
          if (b.relevant != null) {
            boolean was = node.isRelevant();
            node.setRelevant(b.relevant.eval(mainInstance, ec));
            changed |= was != node.isRelevant();
          }
          if (b.required != null) {
            node.setRequired(b.required.eval(mainInstance, ec));
          }
          if (b.readonly != null) {
            node.setReadOnly(b.readonly.eval(mainInstance, ec));
          }
          if (b.calculate != null && (node.getValue() == null || !b.calculatedOnce || refreshing && !b.drawsNewValues)) {
            IAnswerData value = Utils.wrapData(b.calculate.evalRaw(mainInstance, ec), node.getDataType());
            IAnswerData old = node.getValue();
            if (value == null ? old != null : old == null || !value.uncast().getString().equals(old.uncast().getString())) {
              node.setValue(value);
              changed = true;
            }
          }
        }
      }
    }
  }

  /** The positions of the form, in order, that stepping visits: relevant questions, groups and repeat instances, and each repeat's next instance to add. */
  public List<FormIndex> getIndexes() {
    List<FormIndex> list = new ArrayList<>();
    walk(children, new int[0], new int[0], mainInstance.getRoot().getRef(), list);
    return list;
  }

  /**
   * Walks the body over the instance, adding the positions to out; with out null, it gives each
   * counted repeat its number of instances instead, and tells whether that changed any.
   */
  private boolean walk(List<IFormElement> elements, int[] local, int[] mult, TreeReference context, List<FormIndex> out) {
    boolean changed = false;
    for (int i = 0; i < elements.size(); i++) {
      IFormElement e = elements.get(i);
      TreeReference ref = e.getBind() == null ? context : ((TreeReference) e.getBind().getReference()).contextualize(context);
      GroupDef group = e instanceof GroupDef ? (GroupDef) e : null;
      if (group == null || !group.repeat) {
        TreeElement node = e.getBind() == null ? null : mainInstance.resolveReference(ref);
        if (e.getBind() != null && (node == null || !node.isRelevant())) {
          continue;
        }
        FormIndex index = index(local, mult, i, -1, node == null ? context : node.getRef(), out);
        if (group != null) {
          changed |= walk(group.children, index.local, index.mult, index.getReference(), out);
        }
        continue;
      }
      TreeElement parent = mainInstance.resolveReference(ref.getParentRef());
      if (parent == null || !parent.isRelevant()) {
        continue;
      }
      String name = ref.getNameLast();
      if (group.count != null && out == null) {
        Object count = group.count.evalRaw(mainInstance, new EvaluationContext(evaluationContext, parent.getRef()));
        int n = Math.min(maxRepeats, Utils.resolveCountReferenceValue(new StringData(XPathFuncExpr.toString(count)), group));
        for (int k = parent.getChildrenWithName(name).size(); k < n; k++, changed = true) {
          addRepeatInstance(parent, ref.genericize().toString(false));
        }
        for (List<TreeElement> l = parent.getChildrenWithName(name); l.size() > Math.max(n, 0); l.remove(l.size() - 1), changed = true) {
          parent.removeChild(l.get(l.size() - 1));
        }
      }
      List<TreeElement> instances = parent.getChildrenWithName(name);
      for (int k = 0; k < instances.size(); k++) {
        if (instances.get(k).isRelevant()) {
          FormIndex index = index(local, mult, i, k, instances.get(k).getRef(), out);
          changed |= walk(group.children, index.local, index.mult, index.getReference(), out);
        }
      }
      if (group.count == null && instances.size() < maxRepeats) {
        TreeReference next = parent.getRef();
        next.add(name, instances.size());
        index(local, mult, i, instances.size(), next, out);
      }
    }
    return changed;
  }

  private static FormIndex index(int[] local, int[] mult, int i, int k, TreeReference ref, List<FormIndex> out) {
    int[] l = Arrays.copyOf(local, local.length + 1);
    int[] m = Arrays.copyOf(mult, mult.length + 1);
    l[local.length] = i;
    m[mult.length] = k;
    FormIndex index = new FormIndex(0, l, m, ref);
    if (out != null) {
      out.add(index);
    }
    return index;
  }
}
