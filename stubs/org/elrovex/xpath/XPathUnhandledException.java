// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;
public class XPathUnhandledException extends RuntimeException { public XPathUnhandledException(String m){super(m);} }
