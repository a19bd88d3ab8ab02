// Stand-in for the host platform: the handlers that the repository tools' migration registers
// for old item types while it runs; none is registered when no migration runs.
package com.ibm.team.repository.service.internal.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;

public class MemoryNewTypeMigrationService implements INewTypeMigrationService {

    private final Map<Class<?>, INewTypeHandler<?>> handlers = new ConcurrentHashMap<Class<?>, INewTypeHandler<?>>();

    /** Called by the migration when it starts: {@code handler} handles the items of {@code itemClass}. */
    public void setNewTypeHandler(Class<?> itemClass, INewTypeHandler<?> handler) {
        handlers.put(itemClass, handler);
    }

    @SuppressWarnings("rawtypes")
    public INewTypeHandler getNewTypeHandlerForItemType(Class itemClass) {
        return handlers.get(itemClass);
    }
}
