package com.bixolon.labelprinter.utility;

/**
 * Stands in for the label-printer maker's SDK: the line end of printer commands.
 */
public class Command {
    public static final String TERMINATER = "\r\n";
}
