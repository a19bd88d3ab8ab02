// Stand-in for the source-control API library: the plain implementation of NameItemPair; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.NameItemPair;

public class NameItemPairImpl implements NameItemPair {
    private IVersionableHandle item;
    private String name;

    @Override
    public IVersionableHandle getItem() {
        return item;
    }

    @Override
    public void setItem(IVersionableHandle value) {
        this.item = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        this.name = value;
    }
}
