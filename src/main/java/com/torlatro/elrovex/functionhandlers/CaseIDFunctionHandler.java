/*
 * XPath function caseid(), which ignores its arguments and returns the case ID of the form
 * definition given to the constructor.
 */
package com.torlatro.elrovex.functionhandlers;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;

public class CaseIDFunctionHandler implements IFunctionHandler {
  private final FormDef formDef;

  public CaseIDFunctionHandler(FormDef formDef) {
    this.formDef = formDef;
  }

  @Override
  public List<Class[]> getPrototypes() {
    return Collections.emptyList();
  }

  /**
   * Returns this form's case ID, or empty string if none.
   */
  @Override
  public Object eval(Object[] args, EvaluationContext evaluationContext) {
    // A null, empty or whitespace-only case ID is returned as an empty string.
    String caseId = StringUtils.defaultIfBlank(formDef.getCaseId(), "");
    return caseId;
  }

  @Override
  public String getName() {
    return "caseid";
  }

  @Override
  public boolean rawArgs() {
    return true;
  }

  @Override
  public boolean realTime() {
    return false;
  }
}
