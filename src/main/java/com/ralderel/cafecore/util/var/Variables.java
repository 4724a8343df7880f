/*
 * Finds ${name} or $(name) placeholders in a format string and substitutes values for them from a
 * map.
 */
package com.ralderel.cafecore.util.var;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Variables
{

  private static String[] empty = new String[0];
  /**
   * The opening and closing brackets are matched independently, so ${x) also matches.
   */
  public final static Pattern PATTERN = Pattern.compile("([$][{(][\\w.]+[})])");

  public static String[] getVariables(final String fmt)
  {
    if (fmt == null)
    {
      return null;
    }

    // TreeSet removes duplicate placeholders and sorts them.
    Set<String> variables = new TreeSet<String>();

    if (fmt.contains("$"))
    {
      Matcher matcher = PATTERN.matcher(fmt);
      while (matcher.find())
      {
        // Group 1 keeps the dollar sign and brackets, so map keys must look like "${user.name}".
        variables.add(matcher.group(1));
      }
    }
    return variables.toArray(Variables.empty);
  }


  public static String formatVariables(final String fmt, String[] variables, Map<String,?> map)
  {
    String fmtFound = fmt;

    for(String var : variables)
    {
      Object val = map.get(var);
      // A missing key leaves the placeholder text unchanged.
      String value = ( val ==null ? var : val.toString());
      fmtFound = fmtFound.replace(var, value);

      // Stops early once no dollar sign remains.
      if (fmtFound.contains("$"))
      {}
      else
        break;
    }

    return fmtFound;
  }

}
