// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;

public class XPathArityException extends RuntimeException {
  public XPathArityException(String function, int expected, int actual) {
    super("function '" + function + "' requires " + expected + " arguments. " + actual + " provided.");
  }
}
