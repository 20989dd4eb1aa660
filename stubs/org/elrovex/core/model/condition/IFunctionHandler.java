// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;
import java.util.List;
public interface IFunctionHandler {
  String getName();
  @SuppressWarnings("rawtypes") List getPrototypes();
  boolean rawArgs();
  boolean realTime();
  Object eval(Object[] args, EvaluationContext ec);
}
