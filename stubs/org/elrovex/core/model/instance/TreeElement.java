// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.data.IAnswerData;
public class TreeElement implements AbstractTreeElement<TreeElement> {
  public String getName(){return null;}
  public AbstractTreeElement<TreeElement> getParent(){return null;}
  public boolean isRepeatable(){return false;}
  public TreeReference getRef(){return null;}
  public int getNumChildren(){return 0;}
  public boolean hasChildren(){return false;}
  public TreeElement getChildAt(int i){return null;}
  public IAnswerData getValue(){return null;}
  public void setValue(IAnswerData v){}
  public boolean setAnswer(IAnswerData v){return false;}
  public int getDataType(){return 0;}
  public boolean isRequired(){return false;}
  public boolean isRelevant(){return false;}
  public boolean isNote(){return false;}
  public boolean isPublishable(){return false;}
  public boolean isEnumeratorField(){return false;}
  public boolean isRequiredAndEmpty(){return false;}
  public String getPreloadHandler(){return null;}
  public Constraint getConstraint(){return null;}
  public String getAttributeValue(String namespace, String name){return null;}
  public TreeElement getAttribute(String namespace, String name){return null;}
  public void setAttribute(String namespace, String name, String value){}
  public TreeElement getBindAttribute(String namespace, String name){return null;}
  public String getBindAttributeValue(String namespace, String name){return null;}
  @Override public String toString(){return null;}
}
