package com.torlatro.elrovex.util;
public class FormatUtils { public static String formatNumber(String number){return null;} }


