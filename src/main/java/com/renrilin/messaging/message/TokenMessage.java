package com.renrilin.messaging.message;

import java.util.StringTokenizer;

/**
 * A string message that carries a list of values as tokens. A nested array contributes its
 * elements as further tokens, and a null value travels as an empty token. Subclasses read the
 * tokens back in order from getTokenizer().
 */
public abstract class TokenMessage extends StringMessage {
    private static final long serialVersionUID = 3346981278153337447L;

    private static final String DELIM = "\u001F";

    public TokenMessage() {
        super();
    }

    public TokenMessage(Object[] values) {
        super(arrayToString(values));
    }

    /**
     * @param value the tokens already joined, as getValue() of another TokenMessage gives them
     */
    public TokenMessage(String value) {
        super(value);
    }

    /**
     * @return the tokens of the value, or null when there is no value
     */
    protected StringTokenizer getTokenizer() {
        String value = getValue();
        if (value == null) {
            return null;
        }
        return new StringTokenizer(value, DELIM);
    }

    protected static String arrayToString(Object[] values) {
        StringBuilder b = new StringBuilder();
        append(b, values);
        return b.toString();
    }

    private static void append(StringBuilder b, Object[] values) {
        for (Object v : values) {
            if (v instanceof Object[]) {
                append(b, (Object[]) v);
                continue;
            }
            if (b.length() > 0) {
                b.append(DELIM);
            }
            // An empty token is a single space, since StringTokenizer skips empty ones.
            String s = (v != null) ? v.toString() : "";
            b.append(s.length() > 0 ? s : " ");
        }
    }

    protected static int getInt(StringTokenizer tokens) {
        return Integer.parseInt(tokens.nextToken().trim());
    }

    protected static long getLong(StringTokenizer tokens) {
        return Long.parseLong(tokens.nextToken().trim());
    }

    protected static boolean getBoolean(StringTokenizer tokens) {
        return Boolean.valueOf(tokens.nextToken().trim()).booleanValue();
    }
}
