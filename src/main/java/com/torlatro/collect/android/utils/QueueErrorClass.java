/*
 * Two error categories, CONNECTION and SEND_RECEIVE, with no fields or behavior attached.
 */
package com.torlatro.collect.android.utils;

public enum QueueErrorClass {
    CONNECTION, SEND_RECEIVE
}
