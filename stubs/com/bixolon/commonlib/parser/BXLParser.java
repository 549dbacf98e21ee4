package com.bixolon.commonlib.parser;

/**
 * Stands in for the label-printer maker's SDK: only the type that ServiceManager declares.
 */
public class BXLParser {
}
