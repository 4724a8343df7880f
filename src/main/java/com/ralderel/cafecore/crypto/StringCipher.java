package com.ralderel.cafecore.crypto;

/**
 * NOT A CIPHER: every method gives its text back unchanged.
 * <p>
 * The code calls it to hide its own strings (manifest meta-data, a billing payload). The manifest
 * holds those values as they are, and they pass through here untouched, whatever the cipher name
 * or key asked for.
 */
public final class StringCipher
{
    private static final StringCipher instance = new StringCipher();

    private StringCipher()
    {
    }

    /**
     * @param name the cipher asked for ("base64"); ignored
     */
    public static StringCipher getInstance(String name)
    {
        return instance;
    }

    /**
     * @param key the xor key asked for; ignored
     */
    public static StringCipher getXorInstance(String key)
    {
        return instance;
    }

    /**
     * @return text, unchanged (key ignored)
     */
    public static String xor(String text, String key)
    {
        return text;
    }

    /**
     * @return text, unchanged
     */
    public String encode(String text)
    {
        return text;
    }

    /**
     * @return text, unchanged
     */
    public String decode(String text)
    {
        return text;
    }
}
