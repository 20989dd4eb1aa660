// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;
public class PropertyUtils { public static String genUUID(){return null;} public static String genGUID(int len){return null;} }
