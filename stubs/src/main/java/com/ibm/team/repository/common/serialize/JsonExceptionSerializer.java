// Stand-in for the host platform: writes an exception as a JSON object and reads it back:
// {"class", "message", "stackTrace": [{"class", "method", "file", "line"}], "cause": {...}}, and
// at the top also "errorCode" and "repositoryURI" when given.
package com.ibm.team.repository.common.serialize;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

@SuppressWarnings("unchecked")
final class JsonExceptionSerializer implements ISerializer2, IDeserializer2 {

    private final String repositoryUri;
    private final boolean prettyPrint;

    JsonExceptionSerializer(String repositoryUri, boolean prettyPrint) {
        this.repositoryUri = repositoryUri;
        this.prettyPrint = prettyPrint;
    }

    public void serializeException(Throwable exception, Integer errorCode, Writer writer) throws IOException {
        JSONObject json = toJson(exception);
        if (errorCode != null) {
            json.put("errorCode", errorCode); //$NON-NLS-1$
        }
        if (repositoryUri != null && repositoryUri.length() > 0) {
            json.put("repositoryURI", repositoryUri); //$NON-NLS-1$
        }
        writer.write(json.toString(prettyPrint));
        writer.flush();
    }

    private static JSONObject toJson(Throwable t) {
        JSONObject json = new JSONObject();
        json.put("class", t.getClass().getName()); //$NON-NLS-1$
        json.put("message", t.getMessage()); //$NON-NLS-1$
        JSONArray stack = new JSONArray();
        for (StackTraceElement e : t.getStackTrace()) {
            JSONObject frame = new JSONObject();
            frame.put("class", e.getClassName()); //$NON-NLS-1$
            frame.put("method", e.getMethodName()); //$NON-NLS-1$
            frame.put("file", e.getFileName()); //$NON-NLS-1$
            frame.put("line", Long.valueOf(e.getLineNumber())); //$NON-NLS-1$
            stack.add(frame);
        }
        json.put("stackTrace", stack); //$NON-NLS-1$
        if (t.getCause() != null && t.getCause() != t) {
            json.put("cause", toJson(t.getCause())); //$NON-NLS-1$
        }
        return json;
    }

    public Throwable deserializeException(Reader reader, ClassLoader loader, Object options)
            throws IOException, SerializeException {
        JSONObject json;
        try {
            json = JSONObject.parse(reader);
        } catch (IOException e) {
            throw new SerializeException("Not a serialized exception: " + e.getMessage(), e); //$NON-NLS-1$
        }
        return fromJson(json, loader != null ? loader : getClass().getClassLoader());
    }

    private static Throwable fromJson(JSONObject json, ClassLoader loader) throws SerializeException {
        Object className = json.get("class"); //$NON-NLS-1$
        if (!(className instanceof String)) {
            throw new SerializeException("Serialized exception without a class"); //$NON-NLS-1$
        }
        String message = (String) json.get("message"); //$NON-NLS-1$
        Throwable cause = json.get("cause") instanceof JSONObject //$NON-NLS-1$
                ? fromJson((JSONObject) json.get("cause"), loader) : null; //$NON-NLS-1$
        Throwable t = create((String) className, message, cause, loader);
        Object stack = json.get("stackTrace"); //$NON-NLS-1$
        if (stack instanceof JSONArray) {
            JSONArray frames = (JSONArray) stack;
            StackTraceElement[] trace = new StackTraceElement[frames.size()];
            for (int i = 0; i < trace.length; i++) {
                JSONObject f = (JSONObject) frames.get(i);
                trace[i] = new StackTraceElement((String) f.get("class"), (String) f.get("method"), //$NON-NLS-1$ //$NON-NLS-2$
                        (String) f.get("file"), ((Number) f.get("line")).intValue()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            t.setStackTrace(trace);
        }
        return t;
    }

    /** An instance of the named class made with (message), or (message, cause). */
    private static Throwable create(String className, String message, Throwable cause, ClassLoader loader) {
        try {
            Class<?> c = Class.forName(className, false, loader);
            if (Throwable.class.isAssignableFrom(c)) {
                try {
                    Constructor<?> ctor = c.getConstructor(String.class);
                    Throwable t = (Throwable) ctor.newInstance(message);
                    if (cause != null && t.getCause() == null) {
                        t.initCause(cause);
                    }
                    return t;
                } catch (NoSuchMethodException e) {
                    Constructor<?> ctor = c.getConstructor(String.class, Throwable.class);
                    return (Throwable) ctor.newInstance(message, cause);
                }
            }
        } catch (ReflectiveOperationException | IllegalStateException e) {
            // not a class that can be made here: fall back below
        }
        return new TeamRepositoryException(className + ": " + message, cause); //$NON-NLS-1$
    }
}
