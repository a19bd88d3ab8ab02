/*
 * Value holder for one stream property change. The property name is its identifier, alongside the
 * current and proposed values, all set at construction because no setters exist.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.scm.common.process.IStreamPropertyChange;

public class StreamPropertyChange implements IStreamPropertyChange {

    private String name;
    private Object currentValue;
    private Object newValue;

    public StreamPropertyChange(String name, Object currentValue, Object newValue) {
        this.name = name;
        this.currentValue = currentValue;
        this.newValue = newValue;
    }

    public String getIdentifier() {
        return name;
    }

    @Override
    public Object getCurrentValue() {
        return currentValue;
    }

    @Override
    public Object getNewValue() {
        return newValue;
    }


}
