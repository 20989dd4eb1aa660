// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

/** The form's submission element: the node it submits (null for the whole instance). */
public class SubmissionProfile {
  private final IDataReference ref;
  public SubmissionProfile(IDataReference ref){this.ref = ref;}
  public IDataReference getRef(){return ref;}
}
