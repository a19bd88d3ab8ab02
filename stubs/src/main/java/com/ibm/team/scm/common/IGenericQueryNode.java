// Stand-in for the source-control API library: a node of a generic query: an operation name and
// its arguments (nested nodes and parameters), in the order they were added.
package com.ibm.team.scm.common;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.GenericQueryNode;

public interface IGenericQueryNode extends ISubQueryNode {

    Factory FACTORY = new Factory();

    String getOperation();

    List<ISubQueryNode> getChildren();

    void addChild(IGenericQueryNode child);

    void addChild(String value);

    void addChild(Timestamp value);

    void addChild(UUID value);

    void addChild(boolean value);

    void addChild(int value);

    void addChild(IItemHandle value);

    /** Creates query nodes. */
    final class Factory {
        private Factory() {
        }

        public IGenericQueryNode newInstance(String operation) {
            return new GenericQueryNode(operation);
        }
    }
}
