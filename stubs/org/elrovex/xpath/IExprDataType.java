// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;
public interface IExprDataType { Boolean toBoolean(); Double toNumeric(); String toString(); }
