package com.norbevia.cm.util;

/**
 * Writes bytes as hex digits, two lower-case digits a byte, for example {0x0f, 0xa0} as "0fa0".
 */
public class CMHexFormatter
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private CMHexFormatter()
    {
    }

    public static char[] translate(byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask drops the sign bits a negative byte carries into the shift. For example,
            // 0xa0 >> 4 is -6 as an int, and & 0x0f gives 10, which is 'a'.
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return hex;
    }
}
