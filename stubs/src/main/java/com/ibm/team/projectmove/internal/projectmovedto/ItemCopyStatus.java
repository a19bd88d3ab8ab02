// Stand-in for the host's project move framework: how an item was copied to the target.
package com.ibm.team.projectmove.internal.projectmovedto;

import org.eclipse.emf.common.util.Enumerator;

public class ItemCopyStatus {

    private final Enumerator copyStatus;

    public ItemCopyStatus(Enumerator copyStatus) {
        this.copyStatus = copyStatus;
    }

    public Enumerator getCopyStatus() {
        return copyStatus;
    }
}
