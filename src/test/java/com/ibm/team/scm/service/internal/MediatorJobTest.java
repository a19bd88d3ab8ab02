package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;

/** Storage: the versionable mediator answers a checked-in folder's query record from the plug-in's table (none for an unknown state). */
public class MediatorJobTest {

    @Test
    public void queryRecordOfCheckedInFolder() throws Exception {
        JobFixture f = new JobFixture("med" + System.nanoTime());
        VersionableQueryRecord[] records = HostSupport.inContext(rtc -> {
            IChange change = ((IChangeSet) rtc.fetchLatest(f.cs)).changes().get(0);
            return rtc.getScmMediator().getQueryRecords(new UUID[] { change.afterState().getStateId(), UUID.generate() });
        });
        assertEquals("src", records[0].name);
        assertEquals(f.root.getItemId(), records[0].parentId);
        assertNull(records[1]);
    }
}
