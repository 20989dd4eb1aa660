// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util.externalizable;
import java.util.List;
public class ExtWrapListPoly { public ExtWrapListPoly(){} public ExtWrapListPoly(List<?> val){} }
