// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import java.io.*;
import java.util.*;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.*;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.externalizable.*;
import org.elrovex.debug.EventNotifier;
import com.torlatro.elrovex.external.ExternalDataManager;
import com.torlatro.elrovex.form.DurationClock;
public class FormDef {
  public FormDef(){}
  public static void setDefaultMaximumRepeatsPerGroup(int max){}
  private static DurationClock defaultDurationClock;
  public static void setDefaultDurationClock(DurationClock clock){defaultDurationClock = clock;}
  public static DurationClock getDefaultDurationClock(){return defaultDurationClock;}
  public static QuestionDef findQuestionByRef(TreeReference ref, FormDef form){return null;}
  public List<IFormElement> getChildren(){return null;}
  public IFormElement getChild(FormIndex index){return null;}
  public void setCaseId(String caseId){}
  public String getCaseId(){return null;}
  public EvaluationContext getEvaluationContext(){return null;}
  public void setExternalDataManager(ExternalDataManager edm){}
  public ExternalDataManager getExternalDataManager(){return null;}
  public void setEventNotifier(EventNotifier n){}
  public void initialize(boolean newInstance, InstanceInitializationFactory factory){}
  public void printTriggerables(String path){}
  public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {}
  public FormInstance getMainInstance(){return null;}
  public FormInstance getInstance(){return null;}
  public Localizer getLocalizer(){return null;}
  public List<Object> getOutputFragments(){return null;}
  public SubmissionProfile getSubmissionProfile(){return null;}
  public void populateDynamicChoices(ItemsetBinding itemset, TreeReference ref){}
  public String fillTemplateString(String template, TreeReference contextRef, Map<String, ?> variables){return null;}
  public void setValue(IAnswerData data, TreeReference ref, TreeElement node, boolean midSurvey){}
  public List<SelectChoice> getChoicesByDefinition(QuestionDef q){return null;}
  public void refreshMetadataAndTriggerables(){}
}
