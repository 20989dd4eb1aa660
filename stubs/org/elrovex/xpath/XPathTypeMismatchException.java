// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;
public class XPathTypeMismatchException extends RuntimeException { public XPathTypeMismatchException(){} public XPathTypeMismatchException(String m){super(m);} }
