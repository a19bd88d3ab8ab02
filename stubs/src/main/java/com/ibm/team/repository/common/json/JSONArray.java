// Stand-in for the host platform: a JSON array (a list of values: strings, numbers, booleans,
// null, JSONObject, JSONArray).
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {

    public JSONArray() {
        super();
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    /** Reads a JSON array; throws IOException if the text is not one. */
    public static JSONArray parse(Reader reader) throws IOException {
        Object value = JSON.parse(reader);
        if (!(value instanceof JSONArray)) {
            throw new IOException("JSON text is not an array"); //$NON-NLS-1$
        }
        return (JSONArray) value;
    }

    public String toString(boolean pretty) {
        StringBuilder b = new StringBuilder();
        JSON.write(this, b, pretty, ""); //$NON-NLS-1$
        return b.toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
