package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

/**
 * The version identifier of one state of a versionable, as it is replicated, migrated and stored.
 */
public class VersionableIdentifierWrapper {
    private final UUID itemId;
    private final UUID stateId;
    private final IVersionableIdentifier identifier;

    public VersionableIdentifierWrapper(UUID itemId, UUID stateId, IVersionableIdentifier identifier) {
        this.itemId = itemId;
        this.stateId = stateId;
        this.identifier = identifier;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getStateId() {
        return stateId;
    }

    public IVersionableIdentifier getIdentifier() {
        return identifier;
    }
}
