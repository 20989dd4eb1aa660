// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.reference;
public class InvalidReferenceException extends Exception { public InvalidReferenceException(String m){super(m);} }
