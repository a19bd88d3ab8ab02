// Stand-in for the host platform: creates the migration's handles to items by type name.
package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;

public final class BlackboardFactory {

    public static final BlackboardFactory eINSTANCE = new BlackboardFactory();

    private BlackboardFactory() {
    }

    /** A handle to the item of the given type and ids; the state id may be null. */
    public IDynamicItemHandle createDynamicItemHandle(final String typeNamespace, final String typeName,
            String itemId, String stateId) {
        final UUID item = UUID.valueOf(itemId);
        final UUID state = stateId == null ? null : UUID.valueOf(stateId);
        return new IDynamicItemHandle() {
            public String getTypeName() {
                return typeName;
            }

            public String getTypeNamespace() {
                return typeNamespace;
            }

            public UUID getItemId() {
                return item;
            }

            public UUID getStateId() {
                return state;
            }
        };
    }
}
