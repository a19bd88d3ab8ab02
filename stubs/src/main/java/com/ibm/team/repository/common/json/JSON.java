// Stand-in for the host platform: reads and writes JSON text for JSONObject and JSONArray.
// Numbers read as Long when whole, else Double.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;

final class JSON {

    private final Reader in;
    private int c;

    private JSON(Reader in) throws IOException {
        this.in = in;
        this.c = in.read();
    }

    static Object parse(Reader reader) throws IOException {
        JSON p = new JSON(reader);
        Object value = p.value();
        p.blanks();
        if (p.c != -1) {
            throw p.error("end of text"); //$NON-NLS-1$
        }
        return value;
    }

    private IOException error(String expected) {
        return new IOException("JSON: expected " + expected + (c < 0 ? " at end" : " at '" + (char) c + "'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private void next() throws IOException {
        c = in.read();
    }

    private void blanks() throws IOException {
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            next();
        }
    }

    private void expect(char ch) throws IOException {
        blanks();
        if (c != ch) {
            throw error("'" + ch + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        next();
    }

    @SuppressWarnings("unchecked")
    private Object value() throws IOException {
        blanks();
        if (c == '{') {
            next();
            JSONObject o = new JSONObject();
            blanks();
            if (c == '}') {
                next();
                return o;
            }
            do {
                blanks();
                String key = string();
                expect(':');
                o.put(key, value());
                blanks();
                if (c == ',') {
                    next();
                    continue;
                }
                expect('}');
                return o;
            } while (true);
        }
        if (c == '[') {
            next();
            JSONArray a = new JSONArray();
            blanks();
            if (c == ']') {
                next();
                return a;
            }
            do {
                a.add(value());
                blanks();
                if (c == ',') {
                    next();
                    continue;
                }
                expect(']');
                return a;
            } while (true);
        }
        if (c == '"') {
            return string();
        }
        StringBuilder b = new StringBuilder();
        while (c != -1 && ",:]} \t\r\n".indexOf(c) < 0) { //$NON-NLS-1$
            b.append((char) c);
            next();
        }
        String word = b.toString();
        if ("true".equals(word)) { //$NON-NLS-1$
            return Boolean.TRUE;
        }
        if ("false".equals(word)) { //$NON-NLS-1$
            return Boolean.FALSE;
        }
        if ("null".equals(word)) { //$NON-NLS-1$
            return null;
        }
        try {
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            throw error("a value"); //$NON-NLS-1$
        }
    }

    private String string() throws IOException {
        if (c != '"') {
            throw error("a string"); //$NON-NLS-1$
        }
        next();
        StringBuilder b = new StringBuilder();
        while (c != '"') {
            if (c == -1) {
                throw error("'\"'"); //$NON-NLS-1$
            }
            if (c == '\\') {
                next();
                switch (c) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        next();
                        hex[i] = (char) c;
                    }
                    b.append((char) Integer.parseInt(new String(hex), 16));
                    break;
                default: b.append((char) c);
                }
            } else {
                b.append((char) c);
            }
            next();
        }
        next();
        return b.toString();
    }

    static void write(Object value, StringBuilder b, boolean pretty, String indent) {
        if (value == null) {
            b.append("null"); //$NON-NLS-1$
        } else if (value instanceof Map) {
            b.append('{');
            String inner = indent + "  "; //$NON-NLS-1$
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                b.append(first ? "" : ","); //$NON-NLS-1$ //$NON-NLS-2$
                first = false;
                if (pretty) {
                    b.append('\n').append(inner);
                }
                quote(String.valueOf(e.getKey()), b);
                b.append(pretty ? ": " : ":"); //$NON-NLS-1$ //$NON-NLS-2$
                write(e.getValue(), b, pretty, inner);
            }
            if (pretty && !first) {
                b.append('\n').append(indent);
            }
            b.append('}');
        } else if (value instanceof Collection) {
            b.append('[');
            String inner = indent + "  "; //$NON-NLS-1$
            boolean first = true;
            for (Object o : (Collection<?>) value) {
                b.append(first ? "" : ","); //$NON-NLS-1$ //$NON-NLS-2$
                first = false;
                if (pretty) {
                    b.append('\n').append(inner);
                }
                write(o, b, pretty, inner);
            }
            if (pretty && !first) {
                b.append('\n').append(indent);
            }
            b.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            b.append(value);
        } else {
            quote(value.toString(), b);
        }
    }

    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '"': b.append("\\\""); break; //$NON-NLS-1$
            case '\\': b.append("\\\\"); break; //$NON-NLS-1$
            case '\n': b.append("\\n"); break; //$NON-NLS-1$
            case '\r': b.append("\\r"); break; //$NON-NLS-1$
            case '\t': b.append("\\t"); break; //$NON-NLS-1$
            default:
                if (ch < 0x20) {
                    b.append(String.format("\\u%04x", (int) ch)); //$NON-NLS-1$
                } else {
                    b.append(ch);
                }
            }
        }
        b.append('"');
    }
}
