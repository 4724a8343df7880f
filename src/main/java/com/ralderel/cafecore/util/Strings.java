package com.ralderel.cafecore.util;

/**
 * Small null-aware string helpers.
 */
public final class Strings
{
    private Strings()
    {
    }

    /**
     * @return true when s has no characters; s must not be null (see isEmptyOrNull)
     */
    public static boolean isEmpty(String s)
    {
        return s.length() == 0;
    }

    public static boolean isEmptyOrNull(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * @return o.toString(), or null when o is null (an absent value stays absent)
     */
    public static String safeToString(Object o)
    {
        return o == null ? null : o.toString();
    }

    /**
     * @return the decimal int in s, or 0 when s is null or not a number
     */
    public static int safeParseInt(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }

    /**
     * @return the first argument that is not null, or null when all are
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values)
    {
        for (T value : values)
        {
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }
}
