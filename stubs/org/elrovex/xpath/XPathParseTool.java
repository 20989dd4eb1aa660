// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.parser.XPathSyntaxException;
public class XPathParseTool { public static XPathExpression parseXPath(String xpath) throws XPathSyntaxException {return null;} }
