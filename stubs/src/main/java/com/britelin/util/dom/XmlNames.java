// A small working replacement for the maker's DOM utility library, written from this project's calls.
package com.britelin.util.dom;

/**
 * Tests for XML 1.0 (fifth edition) names.
 */
public final class XmlNames {

    private XmlNames() {
    }

    /** Whether the string is an XML Name. */
    public static boolean isName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); ) {
            int c = name.codePointAt(i);
            if (!(i == 0 ? isNameStartChar(c) : isNameChar(c))) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /** Whether the string is a name without a colon (an NCName). */
    public static boolean isUnqualifiedName(String name) {
        return isName(name) && name.indexOf(':') < 0;
    }

    static boolean isNameStartChar(int c) {
        return c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
                || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
                || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
                || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    static boolean isNameChar(int c) {
        return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
                || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }
}
