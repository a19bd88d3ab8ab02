// Stand-in for the host platform: query model of an item's string extensions (key and value entries).
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseMediumStringExtensionEntryQueryModel extends IQueryModel {

    IStringField key();

    IStringField value();

    interface ManyMediumStringExtensionEntryQueryModel extends BaseMediumStringExtensionEntryQueryModel {

        /** True when an entry has key {@code key} and value {@code value}. */
        IPredicate _eqKeyValue(String key, Object value);

        /** True when an entry has key {@code key}. */
        IPredicate _keyExists(String key);

        /** True when an entry has key {@code key} and a value like {@code pattern}. */
        IPredicate _like(String key, Object pattern);
    }
}
