// Stand-in for the source-control API library: the generic query node: an operation name and its
// arguments; values are wrapped as parameters of their kind.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IGenericQueryNode;
import com.ibm.team.scm.common.ISubQueryNode;

public class GenericQueryNode implements IGenericQueryNode {

    private final String operation;
    private final List<ISubQueryNode> children = new ArrayList<ISubQueryNode>();

    public GenericQueryNode(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public List<ISubQueryNode> getChildren() {
        return children;
    }

    public void addChild(IGenericQueryNode child) {
        children.add(child);
    }

    public void addChild(String value) {
        children.add(new StringParameter(value));
    }

    public void addChild(Timestamp value) {
        children.add(new Parameter(value));
    }

    public void addChild(UUID value) {
        children.add(new UUIDParameter(value));
    }

    public void addChild(boolean value) {
        children.add(new Parameter(Boolean.valueOf(value)));
    }

    public void addChild(int value) {
        children.add(new Parameter(Integer.valueOf(value)));
    }

    public void addChild(IItemHandle value) {
        children.add(new ItemHandleParameter(value));
    }

    @Override
    public String toString() {
        return operation + children;
    }

    private static class Parameter implements ISubQueryNode.IQueryParameter {
        private final Object value;

        Parameter(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private static final class StringParameter extends Parameter implements ISubQueryNode.IParamString {
        StringParameter(String value) {
            super(value);
        }
    }

    private static final class UUIDParameter extends Parameter implements ISubQueryNode.IParamUUID {
        UUIDParameter(UUID value) {
            super(value);
        }
    }

    private static final class ItemHandleParameter extends Parameter implements ISubQueryNode.IParamItemHandle {
        ItemHandleParameter(IItemHandle value) {
            super(value);
        }
    }
}
