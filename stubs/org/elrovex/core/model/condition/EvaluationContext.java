// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;
import java.util.HashMap;
import org.elrovex.core.model.instance.*;
import com.torlatro.elrovex.form.UserEnvironment;
public class EvaluationContext {
  public EvaluationContext(FormInstance mainInstance){}
  public EvaluationContext(EvaluationContext base, TreeReference contextRef){}
  public void addFunctionHandler(IFunctionHandler fh){}
  public HashMap<String, IFunctionHandler> getFunctionHandlers(){return null;}
  public TreeReference getContextRef(){return null;}
  public TreeReference getOriginalContext(){return null;}
  public int getContextPosition(){return -1;}
  public FormInstance getMainInstance(){return null;}
  public UserEnvironment getUserEnvironment(){return null;}
  public void setContextualizeOnIteratedInstance(boolean b){}
}
