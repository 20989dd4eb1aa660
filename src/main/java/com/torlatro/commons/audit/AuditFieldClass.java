package com.torlatro.commons.audit;

/**
 * A kind of audit field, told by the "class" property of the field's appearance. The appearance
 * value equals the class definition or begins with it.
 */
public interface AuditFieldClass {

	String getClassDefinition();

}
