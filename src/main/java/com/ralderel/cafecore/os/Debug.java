package com.ralderel.cafecore.os;

/**
 * Tells whether debug output is wanted.
 * <p>
 * Callers read it in static initializers, before any Context exists, so it cannot ask the
 * application's debuggable flag. It reads the JVM system property {@code cafecore.debug} instead:
 * debuggable when it is "true" (e.g. {@code -Dcafecore.debug=true}), not debuggable otherwise.
 */
public final class Debug
{
    private Debug()
    {
    }

    public static boolean isDebuggable()
    {
        return Boolean.getBoolean("cafecore.debug");
    }
}
