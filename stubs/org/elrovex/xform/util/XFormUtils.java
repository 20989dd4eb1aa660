// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xform.util;
import java.io.InputStream;
import org.elrovex.core.model.FormDef;
public class XFormUtils { public static FormDef getFormFromInputStream(InputStream is){return null;} }
