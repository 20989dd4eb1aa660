// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.UncastData;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * A node of an instance: children in document order (repeat instances are adjacent siblings of
 * the same name, told apart by their multiplicity), a value, XML attributes (themselves nodes)
 * and the state its binds give it. Attributes are written and read back with the node.
 */
public class TreeElement implements AbstractTreeElement<TreeElement> {
  private final String name;
  private String namespace;
  private int multiplicity;
  private TreeElement parent;
  private final List<TreeElement> children = new ArrayList<>();
  private final List<TreeElement> attributes = new ArrayList<>();
  private final List<TreeElement> bindAttributes = new ArrayList<>();
  private IAnswerData value;
  private int dataType;
  private boolean repeatable, relevant = true, required, readOnly, note, publishable, enumeratorField;
  private String preloadHandler;
  private Constraint constraint;

  public TreeElement(String name) {
    this.name = name;
  }

  public String getName(){return name;}
  public int getMult(){return multiplicity;}
  public AbstractTreeElement<TreeElement> getParent(){return parent;}

  public TreeReference getRef() {
    TreeReference ref = parent == null ? TreeReference.rootRef() : parent.getRef();
    ref.add(name, multiplicity);
    return ref;
  }

  /** Appends the child after the last sibling of the same name, as its next instance. */
  public void addChild(TreeElement child) {
    addChild(child, children.size());
  }

  /** Like addChild; a child with no sibling of its name goes to position at. */
  public void addChild(TreeElement child, int at) {
    int mult = 0;
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i).name.equals(child.name)) {
        at = i + 1;
        mult++;
      }
    }
    child.parent = this;
    child.multiplicity = mult;
    children.add(at, child);
  }

  /** Removes a child; the later instances of its name move up one place. */
  public void removeChild(TreeElement child) {
    children.remove(child);
    for (TreeElement c : children) {
      if (c.name.equals(child.name) && c.multiplicity > child.multiplicity) {
        c.multiplicity--;
      }
    }
  }

  public TreeElement getChild(String name, int mult) {
    for (TreeElement child : children) {
      if (child.name.equals(name) && child.multiplicity == mult) {
        return child;
      }
    }
    return null;
  }

  /** "*" names every child. */
  public List<TreeElement> getChildrenWithName(String name) {
    List<TreeElement> list = new ArrayList<>();
    for (TreeElement child : children) {
      if (name.equals("*") || child.name.equals(name)) {
        list.add(child);
      }
    }
    return list;
  }

  public int getNumChildren(){return children.size();}
  public boolean hasChildren(){return !children.isEmpty();}
  public TreeElement getChildAt(int i){return children.get(i);}

  public IAnswerData getValue(){return value;}
  public void setValue(IAnswerData v){value = v;}

  /** Stores an answer; a group takes none. */
  public boolean setAnswer(IAnswerData v) {
    if (hasChildren()) {
      return false;
    }
    value = v;
    return true;
  }

  public int getDataType(){return dataType;}
  public void setDataType(int dataType){this.dataType = dataType;}
  public boolean isRepeatable(){return repeatable;}
  public void setRepeatable(boolean b){repeatable = b;}
  public boolean isRequired(){return required;}
  public void setRequired(boolean b){required = b;}
  public boolean isReadOnly(){return readOnly || (parent != null && parent.isReadOnly());}
  public void setReadOnly(boolean b){readOnly = b;}
  public boolean isNote(){return note;}
  public void setNote(boolean b){note = b;}
  public boolean isPublishable(){return publishable;}
  public void setPublishable(boolean b){publishable = b;}
  public boolean isEnumeratorField(){return enumeratorField;}
  public void setEnumeratorField(boolean b){enumeratorField = b;}
  public String getPreloadHandler(){return preloadHandler;}
  public void setPreloadHandler(String handler){preloadHandler = handler;}
  public Constraint getConstraint(){return constraint;}
  public void setConstraint(Constraint c){constraint = c;}

  /** A node is relevant when its own relevance holds and its parent is relevant. */
  public boolean isRelevant(){return relevant && (parent == null || parent.isRelevant());}
  public void setRelevant(boolean b){relevant = b;}

  /** A relevant node that is required and unanswered, or a group holding one. */
  public boolean isRequiredAndEmpty() {
    if (!isRelevant()) {
      return false;
    }
    for (TreeElement child : children) {
      if (child.isRequiredAndEmpty()) {
        return true;
      }
    }
    return required && !hasChildren() && value == null;
  }

  private static TreeElement find(List<TreeElement> list, String namespace, String name) {
    for (TreeElement a : list) {
      if (a.name.equals(name) && (namespace == null ? a.namespace == null : namespace.equals(a.namespace))) {
        return a;
      }
    }
    return null;
  }

  private static void set(List<TreeElement> list, TreeElement owner, String namespace, String name, String value) {
    TreeElement a = find(list, namespace, name);
    if (value == null) {
      list.remove(a);
    } else {
      if (a == null) {
        a = new TreeElement(name);
        a.namespace = namespace;
        a.parent = owner;
        a.multiplicity = TreeReference.INDEX_ATTRIBUTE;
        list.add(a);
      }
      a.value = new StringData(value);
    }
  }

  public TreeElement getAttribute(String namespace, String name){return find(attributes, namespace, name);}

  public String getAttributeValue(String namespace, String name) {
    TreeElement a = getAttribute(namespace, name);
    return a == null ? null : a.value.getDisplayText();
  }

  /** Creates or overwrites the attribute; a null value removes it. */
  public void setAttribute(String namespace, String name, String value){set(attributes, this, namespace, name, value);}

  public TreeElement getBindAttribute(String namespace, String name){return find(bindAttributes, namespace, name);}

  public String getBindAttributeValue(String namespace, String name) {
    TreeElement a = getBindAttribute(namespace, name);
    return a == null ? null : a.value.getDisplayText();
  }

  public void setBindAttribute(String namespace, String name, String value){set(bindAttributes, null, namespace, name, value);}

  /** Writes this node, its attributes and its value (in XML form) or children. */
  public void writeXml(XmlSerializer out) throws IOException {
    out.startTag(null, name);
    for (TreeElement a : attributes) {
      out.attribute(a.namespace, a.name, a.value.getDisplayText());
    }
    for (TreeElement child : children) {
      child.writeXml(out);
    }
    if (children.isEmpty() && value != null) {
      out.text(value.uncast().getString());
    }
    out.endTag(null, name);
  }

  /** Builds a node from XML: attributes, child elements, and text as an uncast value. */
  public static TreeElement fromXml(Element e) {
    TreeElement node = new TreeElement(e.getName());
    for (int i = 0; i < e.getAttributeCount(); i++) {
      String ns = e.getAttributeNamespace(i);
      node.setAttribute(ns == null || ns.isEmpty() ? null : ns, e.getAttributeName(i), e.getAttributeValue(i));
    }
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < e.getChildCount(); i++) {
      if (e.getType(i) == Node.ELEMENT) {
        node.addChild(fromXml(e.getElement(i)));
      } else if (e.getType(i) == Node.TEXT) {
        text.append(e.getText(i));
      }
    }
    if (!node.hasChildren() && text.length() > 0) {
      node.value = new UncastData(text.toString());
    }
    return node;
  }

  @Override
  public String toString() {
    return getRef() + (value == null ? "" : "=" + value.getDisplayText());
  }
}
