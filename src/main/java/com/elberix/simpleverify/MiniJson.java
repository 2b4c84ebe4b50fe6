/*
 * Turns one JSON text into plain Java values: objects become LinkedHashMaps in source order,
 * arrays ArrayLists, strings String, true/false/null themselves and numbers Double. A
 * recursive-descent reader keeps a single cursor over the text; value() picks a branch from the
 * next character and leans on string(), skip() and expect(), each advancing the cursor past what
 * it consumed. parse is the only entry point and needs the value to cover the whole text apart
 * from surrounding whitespace.
 */
package com.elberix.simpleverify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the verify reply: just enough JSON that the SDK needs no external library. */
final class MiniJson {

    /**
     * JSON number grammar without leading zeros: "-1.5e2" matches whole, but "01" matches only
     * "0", so the leftover "1" later fails as text after the value.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    private final String s;
    /**
     * Index of the next unread character; it only moves forward, and error messages report it.
     */
    private int i;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parses one whole JSON text; anything malformed throws IllegalArgumentException. */
    static Object parse(String text) {
        MiniJson p = new MiniJson(text);
        Object v = p.value();
        // Trailing whitespace is allowed, anything else is not: for "{} x" the value ends at 2,
        // whitespace moves to 3, and "text after value at 3" is thrown.
        p.ws();
        if (p.i < text.length()) {
            throw p.fail("text after value");
        }
        return v;
    }

    private Object value() {
        ws();
        // The '\0' sentinel at the end of the text matches no branch, so the number match fails
        // and reports "unexpected end".
        char c = i < s.length() ? s.charAt(i) : '\0';
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            // Checking for '}' first allows an empty object; otherwise every key must be a quoted
            // string, so "{a:1}" fails inside string(). A repeated key keeps its first position in
            // the map but takes the last value.
            if (!skip('}')) {
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (skip(','));
                expect('}');
            }
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            if (!skip(']')) {
                do {
                    l.add(value());
                } while (skip(','));
                expect(']');
            }
            return l;
        }
        if (c == '"') {
            return string();
        }
        // String.valueOf(null) gives "null", so one loop covers all three literals; "tru" matches
        // none of them and then fails the number match.
        for (Object literal : new Object[] {true, false, null}) {
            String word = String.valueOf(literal);
            if (s.startsWith(word, i)) {
                i += word.length();
                return literal;
            }
        }
        // Integers and fractions alike become a Double, so every number is a Number.
        Matcher n = NUMBER.matcher(s).region(i, s.length());
        if (!n.lookingAt()) {
            throw fail(i < s.length() ? "unexpected character" : "unexpected end");
        }
        i = n.end();
        // Double.valueOf reads the matched text, so "-1.5e2" becomes -150.0.
        return Double.valueOf(n.group());
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                return b.toString();
            }
            // A backslash that is the last character is appended as is, and the loop then ends
            // with "unterminated string".
            if (c == '\\' && i < s.length()) {
                c = s.charAt(i++);
                // The two strings are parallel: the escape letter's position in the first picks
                // the character at that position in the second, so 'n' at index 5 becomes '\n'.
                int k = "\"\\/bfnrt".indexOf(c);
                if (k >= 0) {
                    c = "\"\\/\b\f\n\r\t".charAt(k);
                } else if (c == 'u' && i + 4 <= s.length()) {
                    c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                } else {
                    throw fail("bad escape");
                }
            }
            b.append(c);
        }
        throw fail("unterminated string");
    }

    private void ws() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
    }

    /** Skips whitespace, then consumes {@code c} if it comes next. */
    private boolean skip(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!skip(c)) {
            throw fail("expected '" + c + "'");
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw fail(...)" and the
     * compiler sees the branch end.
     */
    private IllegalArgumentException fail(String what) {
        return new IllegalArgumentException(what + " at " + i);
    }
}
