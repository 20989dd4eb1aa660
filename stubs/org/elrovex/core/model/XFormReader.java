// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import com.torlatro.commons.utils.KmlUtils;
import com.torlatro.elrovex.functionhandlers.ChoiceLabelFunctionHandler;
import com.torlatro.elrovex.functionhandlers.RelevantFunctionHandler;

/**
 * Builds a FormDef from an XForm document: the title, the main instance and the other inline
 * instances, the binds, the
 * translations, the submission and the body. Labels keep each output as "${N}", N indexing the
 * form's output fragments. A group that only frames a repeat of the same node gives the repeat its
 * label and appearance. Until FormDef.initialize starts a new instance, the main instance holds
 * the repeat templates (nodes marked jr:template) as instances, so that its fields can be listed.
 */
public class XFormReader {
  public static final String NS_JR = "http://openrosa.org/javarosa";
  private static final Pattern ITEXT = Pattern.compile("jr:itext\\((.*)\\)");
  // data type names in the order of their codes 1 to 13 (Constants.DATATYPE_*)
  private static final List<String> TYPES = Arrays.asList("string", "int", "decimal", "date", "time", "dateTime",
      "select1", "select", "boolean", "geopoint", "barcode", "binary", "long");
  private static final List<String> CONTROLS = Arrays.asList("input", "select1", "select", "trigger", "upload");

  private final FormDef form = new FormDef();
  private final Map<String, TreeReference> bindIds = new HashMap<>();

  public static FormDef read(Element html) {
    return new XFormReader().build(html);
  }

  private FormDef build(Element html) {
    Element head = child(html, "head");
    Element model = child(head, "model");
    Element title = child(head, "title");
    form.title = title == null ? null : text(title);
    Element mainRoot = null;
    Map<String, TreeElement> secondary = new LinkedHashMap<>();
    for (Element e : KmlUtils.getChildElements(model)) {
      List<Element> roots = KmlUtils.getChildElements(e);
      Element root = roots.isEmpty() ? null : roots.get(0);
      if (e.getName().equals("instance") && mainRoot == null) {
        mainRoot = root;
      } else if (e.getName().equals("instance") && root != null) {
        secondary.put(e.getAttributeValue(null, "id"), TreeElement.fromXml(root));
      } else if (e.getName().equals("bind")) {
        bind(e);
      } else if (e.getName().equals("itext")) {
        itext(e);
      } else if (e.getName().equals("submission")) {
        String ref = e.getAttributeValue(null, "ref");
        form.submissionProfile = new SubmissionProfile(ref == null ? null : new XPathReference(ref(ref, TreeReference.rootRef())));
      }
    }
    TreeElement root = TreeElement.fromXml(mainRoot);
    form.mainInstance = new FormInstance(root);
    form.mainInstance.formVersion = root.getAttributeValue(null, "version");
    form.evaluationContext = new EvaluationContext(form.mainInstance);
    for (Map.Entry<String, TreeElement> e : secondary.entrySet()) {
      form.evaluationContext.setInstance(e.getKey(), new FormInstance(e.getValue()));
    }
    form.evaluationContext.addFunctionHandler(new RelevantFunctionHandler(form));
    form.evaluationContext.addFunctionHandler(new ChoiceLabelFunctionHandler(form));
    Element body = child(html, "body");
    if (body != null) {
      body(body, form.children, TreeReference.rootRef());
    }
    for (Map.Entry<String, Element> e : form.repeatTemplates.entrySet()) {
      TreeReference ref = XPathReference.getPathExpr(e.getKey()).getReference();
      Element node = mainRoot;
      for (int i = 1; i < ref.size() && node != null; i++) {
        node = child(node, ref.getName(i));
      }
      if (node == null) {
        throw new IllegalArgumentException("The repeat " + e.getKey() + " has no node in the instance");
      }
      e.setValue(node);
    }
    for (QuestionDef q : form.questions) {
      for (FormDef.Bind b : form.binds) {
        q.calculated |= b.calculate != null && b.nodeset.toString(false).equals(((TreeReference) q.bind.getReference()).toString(false));
      }
    }
    form.prepareInstance();
    return form;
  }

  private void bind(Element e) {
    FormDef.Bind b = new FormDef.Bind();
    String nodeset = e.getAttributeValue(null, "nodeset");
    b.nodeset = ref(nodeset != null ? nodeset : e.getAttributeValue(null, "ref"), TreeReference.rootRef());
    for (int i = 0; i < e.getAttributeCount(); i++) {
      String ns = namespace(e, i);
      String name = e.getAttributeName(i);
      String value = e.getAttributeValue(i);
      b.attributes.add(new String[] {ns, name, value});
      if (name.equals("type")) {
        String type = value.substring(value.indexOf(':') + 1);
        b.dataType = type.equals("integer") ? 2 : type.equals("geoshape") ? Constants.DATATYPE_GEOSHAPE
            : type.equals("geotrace") ? Constants.DATATYPE_GEOTRACE : Math.max(TYPES.indexOf(type) + 1, 1);
      } else if (name.equals("relevant")) {
        b.relevant = conditional(value);
      } else if (name.equals("required")) {
        b.required = conditional(value);
      } else if (name.equals("readonly")) {
        b.readonly = conditional(value);
      } else if (name.equals("constraint")) {
        b.constraint = conditional(value);
      } else if (name.equals("calculate")) {
        b.calculate = conditional(value);
      } else if (name.equals("preload")) {
        b.preload = value;
      } else if (name.equals("preloadParams")) {
        b.preloadParams = value;
      } else if (name.equals("id")) {
        bindIds.put(value, b.nodeset);
      }
    }
    // a read-only text field that nothing calculates is a note
    b.note = b.readonly != null && b.readonly.xpath.trim().equals("true()") && b.calculate == null && b.dataType <= Constants.DATATYPE_TEXT;
    String calculation = b.calculate == null ? "" : b.calculate.getExpr().toString();
    b.calculatedOnce = b.calculate != null && !calculation.contains("{path-expr:");
    b.drawsNewValues = calculation.matches("(?s).*\\{func-expr:(uuid|random|random-once|once|now|index|today),.*");
    form.binds.add(b);
  }

  private void itext(Element itext) {
    form.localizer = new Localizer();
    for (Element translation : KmlUtils.getChildElements(itext)) {
      String lang = translation.getAttributeValue(null, "lang");
      for (Element text : KmlUtils.getChildElements(translation)) {
        for (Element value : KmlUtils.getChildElements(text)) {
          String textForm = value.getAttributeValue(null, "form");
          String id = text.getAttributeValue(null, "id");
          form.localizer.addText(lang, textForm == null ? id : id + ";" + textForm, text(value));
        }
      }
      if (translation.getAttributeValue(null, "default") != null) {
        form.localizer.setDefaultLocale(lang);
      }
    }
  }

  private void body(Element parent, List<IFormElement> into, TreeReference context) {
    for (Element e : KmlUtils.getChildElements(parent)) {
      if (CONTROLS.contains(e.getName())) {
        into.add(question(e, context));
      } else if (e.getName().equals("group") || e.getName().equals("repeat")) {
        into.add(group(e, context));
      }
    }
  }

  private QuestionDef question(Element e, TreeReference context) {
    QuestionDef q = new QuestionDef();
    element(e, q, context);
    String mediaType = String.valueOf(e.getAttributeValue(null, "mediatype"));
    q.controlType = e.getName().equals("upload") ? (mediaType.startsWith("image") ? Constants.CONTROL_IMAGE_CHOOSE
        : mediaType.startsWith("audio") ? Constants.CONTROL_AUDIO_CAPTURE : mediaType.startsWith("video") ? Constants.CONTROL_VIDEO_CAPTURE
        : Constants.CONTROL_UPLOAD) : CONTROLS.indexOf(e.getName()) + 1;
    Element hint = child(e, "hint");
    if (hint != null) {
      String[] label = label(hint);
      q.hintTextId = label[0];
      q.hintInnerText = label[1];
    }
    for (Element item : KmlUtils.getChildElements(e)) {
      if (item.getName().equals("item")) {
        String[] label = label(child(item, "label"));
        SelectChoice choice = new SelectChoice(label[0] != null ? label[0] : label[1], text(child(item, "value")), label[0] != null);
        choice.setIndex(q.choices.size());
        q.choices.add(choice);
      } else if (item.getName().equals("itemset")) {
        ItemsetBinding is = new ItemsetBinding();
        is.nodeset = XPathReference.getPathExpr(item.getAttributeValue(null, "nodeset"));
        is.value = conditional(child(item, "value").getAttributeValue(null, "ref")).getExpr();
        Matcher itext = ITEXT.matcher(child(item, "label").getAttributeValue(null, "ref"));
        is.labelIsItext = itext.matches();
        is.label = conditional(is.labelIsItext ? itext.group(1) : child(item, "label").getAttributeValue(null, "ref")).getExpr();
        q.itemset = is;
      }
    }
    form.questions.add(q);
    return q;
  }

  private IFormElement group(Element e, TreeReference context) {
    GroupDef g = new GroupDef();
    g.repeat = e.getName().equals("repeat");
    element(e, g, context);
    TreeReference ref = g.bind == null ? context : (TreeReference) g.bind.getReference();
    if (g.repeat) {
      form.repeatTemplates.put(ref.toString(false), null);
      String count = e.getAttributeValue(NS_JR, "count");
      g.count = count == null ? null : conditional(count);
    }
    body(e, g.children, ref);
    IFormElement only = g.children.size() == 1 ? g.children.get(0) : null;
    if (!g.repeat && only instanceof GroupDef && ((GroupDef) only).repeat && g.bind != null
        && ((TreeReference) only.getBind().getReference()).toString(false).equals(ref.toString(false))) {
      GroupDef repeat = (GroupDef) only;
      if (repeat.textId == null && repeat.labelInnerText == null) {
        repeat.textId = g.textId;
        repeat.labelInnerText = g.labelInnerText;
      }
      repeat.appearance = repeat.appearance == null ? g.appearance : repeat.appearance;
      return repeat;
    }
    return g;
  }

  /** The reference (ref, nodeset or bind), label, appearance and attributes of a body element. */
  private void element(Element e, ElementDef def, TreeReference context) {
    String ref = e.getAttributeValue(null, "ref") != null ? e.getAttributeValue(null, "ref") : e.getAttributeValue(null, "nodeset");
    TreeReference bound = e.getAttributeValue(null, "bind") != null ? bindIds.get(e.getAttributeValue(null, "bind")) : null;
    if (ref != null || bound != null) {
      def.bind = new XPathReference(ref != null ? ref(ref, context) : bound);
    }
    def.appearance = e.getAttributeValue(null, "appearance");
    for (int i = 0; i < e.getAttributeCount(); i++) {
      def.setAdditionalAttribute(namespace(e, i), e.getAttributeName(i), e.getAttributeValue(i));
    }
    Element label = child(e, "label");
    if (label != null) {
      String[] text = label(label);
      def.textId = text[0];
      def.labelInnerText = text[1];
    }
  }

  /** A label's (or hint's) translation id, or else its text. */
  private String[] label(Element label) {
    Matcher itext = ITEXT.matcher(String.valueOf(label.getAttributeValue(null, "ref")));
    return itext.matches() ? new String[] {itext.group(1).replace("'", "").trim(), null} : new String[] {null, text(label)};
  }

  /** The element's text, with "${N}" for each output it holds. */
  private String text(Element e) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < e.getChildCount(); i++) {
      if (e.getType(i) == Node.TEXT) {
        sb.append(e.getText(i));
      } else if (e.getType(i) == Node.ELEMENT && e.getElement(i).getName().equals("output")) {
        Element output = e.getElement(i);
        String value = output.getAttributeValue(null, "value");
        sb.append("${").append(form.outputFragments.size()).append('}');
        form.outputFragments.add(conditional(value != null ? value : output.getAttributeValue(null, "ref")));
      }
    }
    return sb.toString().trim();
  }

  private static TreeReference ref(String xpath, TreeReference context) {
    return XPathReference.getPathExpr(xpath).getReference().contextualize(context);
  }

  private static XPathConditional conditional(String xpath) {
    try {
      return new XPathConditional(xpath);
    } catch (XPathSyntaxException e) {
      throw new IllegalArgumentException("Bad expression '" + xpath + "': " + e.getMessage(), e);
    }
  }

  /** Removes the repeat templates (nodes marked jr:template) below node. */
  static void removeTemplates(TreeElement node) {
    for (int i = node.getNumChildren() - 1; i >= 0; i--) {
      TreeElement child = node.getChildAt(i);
      if (child.getAttribute(NS_JR, "template") != null) {
        node.removeChild(child);
      } else {
        removeTemplates(child);
      }
    }
  }

  private static String namespace(Element e, int i) {
    String ns = e.getAttributeNamespace(i);
    return ns == null || ns.isEmpty() ? null : ns;
  }

  private static Element child(Element e, String name) {
    for (Element c : KmlUtils.getChildElements(e)) {
      if (c.getName().equals(name)) {
        return c;
      }
    }
    return null;
  }
}
