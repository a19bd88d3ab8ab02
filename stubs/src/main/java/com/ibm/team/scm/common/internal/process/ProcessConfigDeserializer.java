// Stand-in for the source-control API library: fills an advisor configuration object from a process
// configuration element: each public field is read from the attribute of its name (or from the
// "value" attribute of a child element when marked PCD_asObject); list fields take one object per
// child element of their name, other object fields the first such child.
package com.ibm.team.scm.common.internal.process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;

public class ProcessConfigDeserializer {

    /** Thrown when the element does not fit the configuration class. */
    public static class DeserializationException extends Exception {
        private static final long serialVersionUID = 1L;

        public DeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public Object deserialize(ProcessConfigurationElementFauxXmlNode node, Class<?> type)
            throws DeserializationException {
        try {
            Object result = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getDeclaredFields()) {
                if (shouldSkipSerialize(f)) {
                    continue;
                }
                String name = findSerializationNameFor(f);
                if (isAttributeType(f.getType())) {
                    String text;
                    if (f.getAnnotation(PCD_asObject.class) != null) {
                        List<ProcessConfigurationElementFauxXmlNode> children = node.getChildren(name);
                        text = children.isEmpty() ? null : children.get(0).getAttribute("value"); //$NON-NLS-1$
                    } else {
                        text = node.getAttribute(name);
                    }
                    if (text != null) {
                        f.set(result, convert(text, f.getType()));
                    }
                } else if (f.getType() == List.class) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                    List<Object> values = new ArrayList<Object>();
                    for (ProcessConfigurationElementFauxXmlNode child : node.getChildren(name)) {
                        values.add(deserialize(child, elementType));
                    }
                    f.set(result, values);
                } else {
                    List<ProcessConfigurationElementFauxXmlNode> children = node.getChildren(name);
                    if (!children.isEmpty()) {
                        f.set(result, deserialize(children.get(0), f.getType()));
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DeserializationException("Cannot read " + type.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == UUID.class) {
            return UUID.valueOf(text);
        }
        return Enum.valueOf((Class<Enum>) type, text.trim());
    }

    /** Static, transient and synthetic fields are not part of the configuration. */
    public static boolean shouldSkipSerialize(Field f) {
        int mods = f.getModifiers();
        return Modifier.isStatic(mods) || Modifier.isTransient(mods) || f.isSynthetic();
    }

    public static String findSerializationNameFor(Field f) {
        return f.getName();
    }

    /** True for the types written as attributes: strings, numbers, booleans, ids and enums. */
    public static boolean isAttributeType(Class<?> type) {
        return type == String.class || type == boolean.class || type == Boolean.class || type == int.class
                || type == Integer.class || type == long.class || type == Long.class || type == UUID.class
                || type.isEnum();
    }
}
