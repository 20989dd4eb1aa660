// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.parser;
public class XPathSyntaxException extends Exception { public XPathSyntaxException(String m){super(m);} }
