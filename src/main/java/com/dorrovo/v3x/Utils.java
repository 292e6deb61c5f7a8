package com.dorrovo.v3x;

public class Utils
{
    /**
     * Turns the Java escapes of a string into the characters they stand for: \n, \t, \b, \f, \r,
     * \", \', \\, \\uXXXX and octal \0 to \377. Other escapes and a trailing backslash stay as
     * they are. A malformed \\u throws IllegalArgumentException or IndexOutOfBoundsException.
     */
    public static String unescapeJava(String in)
    {
        if (in == null)
            return null;
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++)
        {
            char c = in.charAt(i);
            if (c != '\\' || i + 1 == in.length())
            {
                out.append(c);
                continue;
            }
            char next = in.charAt(++i);
            switch (next)
            {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'r': out.append('\r'); break;
                case '"':
                case '\'':
                case '\\': out.append(next); break;
                case 'u':
                    // Java allows any number of 'u' before the four hex digits.
                    while (in.charAt(i + 1) == 'u')
                        i++;
                    out.append((char) Integer.parseInt(in.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:
                    if (next < '0' || next > '7')
                    {
                        out.append('\\').append(next);
                        break;
                    }
                    // Up to three octal digits, three only when the first is 0 to 3 (at most \377).
                    int end = i + (next <= '3' ? 3 : 2);
                    int start = i;
                    while (i + 1 < Math.min(end, in.length()) && in.charAt(i + 1) >= '0' && in.charAt(i + 1) <= '7')
                        i++;
                    out.append((char) Integer.parseInt(in.substring(start, i + 1), 8));
            }
        }
        return out.toString();
    }
}
