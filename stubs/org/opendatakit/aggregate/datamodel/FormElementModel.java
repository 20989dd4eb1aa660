// Stand-in for the form element model of an OpenRosa aggregation server (not served by the
// registry): the element type enum the code names.
package org.opendatakit.aggregate.datamodel;

public class FormElementModel {

    public enum ElementType {
        STRING,
        JRDATETIME,
        JRDATE,
        JRTIME,
        INTEGER,
        DECIMAL,
        GEOPOINT,
        BINARY,
        BOOLEAN,
        SELECT1,
        SELECTN,
        REPEAT,
        GROUP
    }
}
