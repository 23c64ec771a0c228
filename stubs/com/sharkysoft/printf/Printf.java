package com.sharkysoft.printf;

/**
 * Stand-in for Sharkysoft's Printf, which no package registry serves. It holds only the two
 * members that MassSpec calls and hands the formatting on to java.util.Formatter, after dropping
 * the C length modifier "l" (as in "%13.4lf") that Formatter does not take.
 */
public class Printf
{
  public static String format(String template)
  {
    return format(template, new Object[0]);
  }

  public static String format(String template, Object[] data)
  {
    return String.format(template.replaceAll("(%[-#+ 0,(]*\\d*(\\.\\d+)?)l([a-zA-Z])", "$1$3"), data);
  }
}
