// Stand-in for the host platform: a handle to an imported item of a type the server may not know,
// by type name, namespace and ids.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

public interface IDynamicItemHandle {

    String getTypeName();

    String getTypeNamespace();

    UUID getItemId();

    UUID getStateId();
}
