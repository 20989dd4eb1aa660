// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;
import org.elrovex.core.model.data.IAnswerData;
public class Recalculate { public static IAnswerData wrapData(Object val, int dataType){return null;} }
