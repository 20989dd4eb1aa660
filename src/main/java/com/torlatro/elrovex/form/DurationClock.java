package com.torlatro.elrovex.form;
public abstract class DurationClock { public abstract long getClockMillis(); }
