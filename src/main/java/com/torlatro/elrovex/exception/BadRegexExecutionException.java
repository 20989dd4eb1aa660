package com.torlatro.elrovex.exception;
public class BadRegexExecutionException extends RuntimeException { public BadRegexExecutionException(String text, String regex){} }
