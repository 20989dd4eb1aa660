package com.torlatro.commons.data;

/**
 * A node of a submission's long-format data: a field, a group or a repeated group.
 */
public interface DataHolder {
}
