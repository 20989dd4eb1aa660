// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;

import java.util.HashMap;

import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;

import com.torlatro.elrovex.form.UserEnvironment;

/**
 * Where an expression is evaluated: the main instance (and named ones for instance('id')), the
 * context node, the original context that current() names, the position inside a predicate,
 * and the custom function handlers. A child context starts with a copy of its parent's handlers,
 * so handlers added to it stay out of the parent.
 */
public class EvaluationContext {
  private final FormInstance mainInstance;
  private final HashMap<String, FormInstance> formInstances;
  private final HashMap<String, IFunctionHandler> functionHandlers;
  private final UserEnvironment userEnvironment;
  private final TreeReference contextNode;
  private final TreeReference original;
  private int contextPosition = -1;

  public EvaluationContext(FormInstance mainInstance) {
    this.mainInstance = mainInstance;
    formInstances = new HashMap<>();
    functionHandlers = new HashMap<>();
    userEnvironment = UserEnvironment.create();
    contextNode = TreeReference.rootRef();
    original = null;
  }

  /** A context on contextRef; current() keeps naming the node the parent was evaluated for. */
  public EvaluationContext(EvaluationContext base, TreeReference contextRef) {
    mainInstance = base.mainInstance;
    formInstances = base.formInstances;
    functionHandlers = new HashMap<>(base.functionHandlers);
    userEnvironment = base.userEnvironment;
    contextNode = contextRef;
    original = base.original != null || base.contextNode.size() > 0 ? base.getOriginalContext() : null;
  }

  /** A context on one node of a predicate's candidates, at its 0-based position. */
  public EvaluationContext(EvaluationContext base, TreeReference contextRef, int contextPosition) {
    this(base, contextRef);
    this.contextPosition = contextPosition;
  }

  public void addFunctionHandler(IFunctionHandler fh){functionHandlers.put(fh.getName(), fh);}
  public HashMap<String, IFunctionHandler> getFunctionHandlers(){return functionHandlers;}
  public TreeReference getContextRef(){return contextNode;}
  public TreeReference getOriginalContext(){return original != null ? original : contextNode;}
  public int getContextPosition(){return contextPosition;}
  public FormInstance getMainInstance(){return mainInstance;}
  public UserEnvironment getUserEnvironment(){return userEnvironment;}

  /** A secondary instance by id, or the main instance for null. */
  public FormInstance getInstance(String id){return id == null ? mainInstance : formInstances.get(id);}
  public void setInstance(String id, FormInstance instance){formInstances.put(id, instance);}

  /**
   * Asks that paths in per-node conditions resolve against the iterated node. Paths here always
   * resolve against the context node, which in those conditions is the iterated node.
   */
  public void setContextualizeOnIteratedInstance(boolean b){}
}
