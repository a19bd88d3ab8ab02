/*
 * Writes trace log entries around service calls and for service results, but only while the static
 * switch set by setEnabled is on and the chosen commons-logging category has trace enabled.
 * preInvoke picks a category under scm_trace named after the method's declaring class, falling
 * back to the runtime service class, then logs the caller's user id with the rendered arguments
 * and returns that Log. postInvoke receives the same Log and writes an exit line only when it is
 * non-null. traceObject renders values recursively (strings, UUIDs, item handles, EMF objects,
 * arrays, collections) and lines up continuation lines with space padding.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ScmTracingMonitor extends AbstractServiceExecutionMonitor<Log> {

    public static final String TRACE_LOG_CATEGORY = "scm_trace";
    private static final String TRACE_ENTER = " - ENTER ";
    private static final String TRACE_EXIT = " - EXIT  ";
    private static final String TRACE_RESULT = " - RESULT ";
    private static final String TRACE_COMMA_NL = ",\n";
    private static final String TRACE_EQUALS = " = ";
    private static final String TRACE_OPEN_BRACKET = "[";
    private static final String TRACE_CLOSE_BRACKET = "]";
    private static final String TRACE_NL = "\n";
    private static final String TRACE_OPEN_PAREN = "(";
    private static final String TRACE_CLOSE_PAREN = ")";
    private static final String TRACE_ID = "(id=";
    private static final String TRACE_STATE = ", state=";
    private static final String TRACE_NULL = "null";
    private static final String TRACE_OPEN_ARGS = "args[";
    private static final String TRACE_ECORE_PREFIX = "ecore";
    /**
     * Volatile so that a change made through setEnabled is seen by threads already running service
     * calls; off by default, in which case every entry point returns at once.
     */
    private static volatile boolean tracingEnabled = false;
    
    private LogFactory logFactory = LogFactory.getFactory();

    @Override
    public Log preInvoke(Object service, Method method, Object[] arguments) {
        // Returning null here also makes postInvoke skip the exit line for this call.
        if (!tracingEnabled) return null;
        String realName = new StringBuilder(service.getClass().getName()).append('.').append(method.getName()).toString();
        // First choice of category is named after the declaring class, e.g. scm_trace.pkg.IFoo.bar
        // for a method bar declared on IFoo.
        Log log = logFactory.getInstance(new StringBuilder(TRACE_LOG_CATEGORY).append('.')
                        .append(method.getDeclaringClass().getName()).append('.')
                        .append(method.getName()).toString());
        boolean shouldTrace = log.isTraceEnabled();
        if (!shouldTrace)
        {
            // Fallback category is named after the runtime service class, so tracing can be
            // switched on for a single implementation.
            log = logFactory.getInstance(new StringBuilder(TRACE_LOG_CATEGORY).append('.').append(realName).toString());
            shouldTrace = log.isTraceEnabled();
        }
        if (shouldTrace)
        {
            String userId = TeamServiceContext.getCurrent().getUserid();
            StringBuilder buffer = new StringBuilder(userId != null ? userId : TRACE_NULL);
            buffer.append(TRACE_ENTER).append(realName);
            if (arguments != null) {
                buffer.append(TRACE_NL);
                for (int i = 0; i < arguments.length; i++) {
                    buffer.append(TRACE_OPEN_ARGS).append(i).append(TRACE_CLOSE_BRACKET).append(TRACE_EQUALS);
                    // Each argument is rendered from depth 0 with a limit of 4; containers nested
                    // deeper than that collapse to class@hash.
                    traceObject(buffer, arguments[i], 0, 4);
                    if (i < arguments.length - 1) buffer.append(TRACE_COMMA_NL);
                }
            }
            log.trace(buffer);
            // This Log comes back to postInvoke as its first parameter for the same call.
            return log;
        }
        return null;
    }

    @Override
    public void postInvoke(Log log, Object service, Method method, Object[] arguments, Throwable error) {
        if (!tracingEnabled) return;
        // Null means preInvoke chose not to trace this call, so no exit line is written without a
        // matching enter line.
        if (log == null) return;
        String userId = TeamServiceContext.getCurrent().getUserid();
        String name = new StringBuilder(method.getDeclaringClass().getName()).append('.').append(method.getName()).toString();
        // String.valueOf turns a missing user id into "null", as the enter line does; the name
        // here comes from the declaring class, not from the runtime class.
        log.trace(new StringBuilder(String.valueOf(userId)).append(TRACE_EXIT).append(name).toString());
    }

    /**
     * Logs a service's return value under scm_trace.<methodName>; the caller picks maxDepth, and
     * the same two switches as preInvoke decide whether anything is written.
     */
    public static void traceServiceResult(String methodName, Object result, int maxDepth) {
        if (!tracingEnabled) return;
        Log log = LogFactory.getFactory().getInstance(new StringBuilder(TRACE_LOG_CATEGORY).append('.').append(methodName).toString());
        if (log.isTraceEnabled()) {
            String userId = TeamServiceContext.getCurrent().getUserid();
            StringBuilder buffer = new StringBuilder(userId != null ? userId : TRACE_NULL);
            buffer.append(TRACE_RESULT).append(methodName).append(TRACE_NL);
            traceObject(buffer, result, 0, maxDepth);
            log.trace(buffer);
        }
    }
    
    /**
     * The order of checks matters: null, strings, UUIDs and item handles are printed in full at
     * any depth, and only after them does the depth limit apply, so even deeply nested handles
     * still show their ids.
     */
    private static void traceObject(StringBuilder buffer, Object object, int depth, int maxDepth) {
        if (object == null)
        {
            buffer.append(TRACE_NULL);
        }
        else if (object instanceof String)
        {
            buffer.append((String)object);
        }
        else if (object instanceof UUID)
        {
            buffer.append(((UUID)object).getUuidValue());
        }
        else if (object instanceof IItemHandle)
        {
            IItemHandle handle = (IItemHandle)object;
            buffer.append(handle.getItemType().getName()).append(TRACE_ID);
            // The item id and state id are UUIDs, so they print directly; passing the same depth
            // does not affect them.
            traceObject(buffer, handle.getItemId(), depth, maxDepth);
            buffer.append(TRACE_STATE);
            traceObject(buffer, handle.getStateId(), depth, maxDepth);
            buffer.append(TRACE_CLOSE_PAREN);
        }
        else if (depth > maxDepth)
        {
            // Past the limit only the class name, '@' and hash code are shown, followed by "..."
            // in place of the contents.
            buffer.append(object.getClass().getName()).append('@').append(object.hashCode()).append("...");
        }
        else if (object instanceof EObject)
        {
            traceEObject(buffer, (EObject)object, depth, maxDepth);
        }
        else if (object instanceof Object[])
        {
            Object[] array = (Object[])object;
            buffer.append(TRACE_OPEN_BRACKET);
            if (array.length > 0)
            {
                // Column just after the opening bracket; later elements are padded to it. For
                // example, on the line "args[0] = [" (11 characters) each following element is
                // indented by 11 spaces.
                int lineDepth = currentLineLength(buffer);
                for (int i = 0; i < array.length; i++)
                {
                    if (i > 0)
                    {
                        buffer.append(TRACE_COMMA_NL);
                        indent(lineDepth, buffer);
                    }
                    // Depth grows by one for each level of array, collection or EObject nesting.
                    traceObject(buffer, array[i], depth + 1, maxDepth);
                }
            }
            buffer.append(TRACE_CLOSE_BRACKET);
        }
        else if (object instanceof Collection)
        {
            Collection collection = (Collection)object;
            buffer.append(TRACE_OPEN_BRACKET);
            if (collection.size() > 0)
            {
                int lineDepth = currentLineLength(buffer);
                for (Iterator iterator = collection.iterator(); iterator.hasNext();)
                {
                    Object value = iterator.next();
                    traceObject(buffer, value, depth + 1, maxDepth);
                    if (iterator.hasNext())
                    {
                        buffer.append(TRACE_COMMA_NL);
                        indent(lineDepth, buffer);
                    }
                }
            }
            buffer.append(TRACE_CLOSE_BRACKET);
        }
        else
        {
            // Any other value is written through its toString.
            buffer.append(object);
        }
    }

    private static void indent(int depth, StringBuilder buffer) {
        for (int i = 0; i < depth; i++)
        {
            buffer.append(' ');
        }
    }

    private static int currentLineLength(StringBuilder buffer) {
        // An empty buffer is at column 0.
        if (buffer.length() == 0) return 0;    
        int lastNewline = buffer.lastIndexOf(TRACE_NL);    
        // Counts the characters after the last newline; with no newline (-1) the whole buffer is
        // treated as one line. For example "ab\ncd" gives 5 - 2 - 1 = 2.
        return lastNewline > 0 ? buffer.length() - lastNewline - 1 : buffer.length();
    }

    private static void traceEObject(StringBuilder buffer, EObject object, int depth, int maxDepth) {
        EClass eClass = object.eClass();
        EPackage ePackage = eClass.getEPackage();
        String prefix = ePackage.getNsPrefix();
        // Label of the form prefix:ClassName; String.valueOf keeps a null prefix from failing
        // while the label is built.
        String qualifiedClassName = new StringBuilder(String.valueOf(prefix)).append(':').append(eClass.getName()).toString();
        buffer.append(qualifiedClassName);
        // Ecore metamodel objects are shown only by identity (namespace URI, plus class name for
        // an EClass) instead of being walked feature by feature.
        if (prefix.equals(TRACE_ECORE_PREFIX)) 
        {
            buffer.append(TRACE_OPEN_PAREN);
            if (object instanceof EClass)
            {
                buffer.append(((EClass)object).getEPackage().getNsURI());
                buffer.append('.');
                buffer.append(((EClass)object).getName());
            }
            else if (object instanceof EPackage)
            {
                buffer.append(((EPackage)object).getNsURI());
            }
            buffer.append(TRACE_CLOSE_PAREN);
        }
        else
        {
            buffer.append(TRACE_OPEN_PAREN);
            // Features after the first are padded to the column just after "(" so they line up.
            int lineDepth = currentLineLength(buffer);
            EList<EStructuralFeature> eAllStructuralFeatures = eClass.getEAllStructuralFeatures();
            for (Iterator iterator = eAllStructuralFeatures.iterator(); iterator.hasNext();)
            {
                EStructuralFeature structural = (EStructuralFeature)iterator.next();
                // Unset features are skipped, so only values actually set appear in the trace.
                if (!object.eIsSet(structural))
                {
                    continue;
                }
                Object value = object.eGet(structural);
                buffer.append(structural.getName());
                buffer.append(TRACE_EQUALS);
                traceObject(buffer, value, depth + 1, maxDepth);
                if (iterator.hasNext())
                {
                    buffer.append(TRACE_COMMA_NL);
                    indent(lineDepth, buffer);
                }
            }
            buffer.append(TRACE_CLOSE_PAREN);
        }
    }

    /**
     * A single static switch shared by every instance and by traceServiceResult.
     */
    public static void setEnabled(boolean enabled) {
        tracingEnabled  = enabled;
    }

}
