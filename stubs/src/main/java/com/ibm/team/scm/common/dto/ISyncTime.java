// Stand-in for the source-control API library: data-transfer object ISyncTime.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.dto.impl.SyncTimeImpl;
import java.nio.ByteBuffer;
import java.util.Base64;

public interface ISyncTime {
    Factory FACTORY = new Factory();

    /** Converts between sync times and the state ids that carry them. */
    final class Factory {
        /** @return the sync time carried in the given state id: the first 8 of its 16 bytes */
        public ISyncTime convertFromUUID(UUID id) {
            byte[] bytes = Base64.getUrlDecoder().decode(id.getUuidValue().substring(1));
            SyncTime time = new SyncTimeImpl();
            time.setValue(ByteBuffer.wrap(bytes).getLong());
            return time;
        }
    }
}
