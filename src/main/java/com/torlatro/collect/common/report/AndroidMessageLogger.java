/*
 * Adapts the MessageLogger interface to Android's Log class: each method passes its message
 * straight to the matching Log level (error, warn, info or debug), using the name given at
 * construction as the tag.
 */
package com.torlatro.collect.common.report;

import android.util.Log;

import com.torlatro.commons.utils.MessageLogger;

public class AndroidMessageLogger implements MessageLogger {

    private final String name;

    public AndroidMessageLogger(String name) {
        this.name = name;
    }

    @Override
    public void error(String msg) {
        Log.e(name, msg);
    }

    @Override
    public void error(String msg, Exception e) {
        Log.e(name, msg, e);
    }

    @Override
    public void warn(String msg) {
        Log.w(name, msg);
    }

    @Override
    public void info(String msg) {
        Log.i(name, msg);
    }

    @Override
    public void debug(String msg) {
        Log.d(name, msg);
    }
}
