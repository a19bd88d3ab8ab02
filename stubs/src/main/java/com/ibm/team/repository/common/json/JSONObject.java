// Stand-in for the host platform: a JSON object (a map of names to values: strings, numbers,
// booleans, null, JSONObject, JSONArray).
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends LinkedHashMap {

    /** Reads a JSON object; throws IOException if the text is not one. */
    public static JSONObject parse(Reader reader) throws IOException {
        Object value = JSON.parse(reader);
        if (!(value instanceof JSONObject)) {
            throw new IOException("JSON text is not an object"); //$NON-NLS-1$
        }
        return (JSONObject) value;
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
