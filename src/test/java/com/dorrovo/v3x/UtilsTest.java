package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest
{
    @Test
    public void unescapeJava()
    {
        assertEquals("a\tb\bc\fd\re\"f'g\\h", Utils.unescapeJava("a\\tb\\bc\\fd\\re\\\"f\\'g\\\\h"));
        assertEquals("\u00e9\u00e9", Utils.unescapeJava("\\u00e9\\uu00E9"));
        assertEquals("\u0007\u00ff1!9", Utils.unescapeJava("\\07\\3771\\0419"));
        assertEquals("\\q end\\", Utils.unescapeJava("\\q end\\"));
    }
}
