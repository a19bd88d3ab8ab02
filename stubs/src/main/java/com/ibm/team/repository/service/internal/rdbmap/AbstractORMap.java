// Stand-in for the host platform: a part of the mapping of the model onto the relational storage
// that is stored in a table map.
package com.ibm.team.repository.service.internal.rdbmap;

public abstract class AbstractORMap {

    /** The table map this part is stored in. */
    public abstract TableMap getTableMap();
}
