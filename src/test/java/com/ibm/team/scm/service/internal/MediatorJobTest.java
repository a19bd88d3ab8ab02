package com.ibm.team.scm.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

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

    @Test
    public void componentsOfStatesInTwoComponents() throws Exception {
        JobFixture[] fixtures = { new JobFixture("medcomp" + System.nanoTime()), new JobFixture("medcomp" + System.nanoTime()) };
        List<IChangeSetHandle> sets = new ArrayList<>();
        for (JobFixture f : fixtures) {
            sets.add(f.cs);
            for (int i = 0; i < 5; i++) {
                sets.add(f.addFolder(f.ws, "d" + i));
            }
        }
        List<IVersionableHandle> states = HostSupport.inContext(rtc -> {
            List<IVersionableHandle> afterStates = new ArrayList<>();
            for (IChangeSetHandle c : sets) {
                afterStates.add(((IChangeSet) rtc.fetchLatest(c)).changes().get(0).afterState());
            }
            return afterStates;
        });
        Map<UUID, Collection<IComponentHandle>> components = HostSupport.inContext(rtc -> rtc.getScmMediator().getComponentsForStates(states,
                new PendingChangesCollector<IChangeSetHandle>(IChangeSet.ITEM_TYPE, Collections.emptyMap(), Collections.emptyMap())));
        for (int i = 0; i < states.size(); i++) {
            Collection<IComponentHandle> found = components.get(states.get(i).getStateId());
            assertEquals(1, found.size());
            assertEquals(fixtures[i / 6].comp.getItemId(), found.iterator().next().getItemId());
        }
    }

    @Test
    public void queryRecordsOfRepeatedStates() throws Exception {
        JobFixture f = new JobFixture("medrep" + System.nanoTime());
        IChangeSetHandle[] sets = new IChangeSetHandle[8];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = f.addFolder(f.ws, "d" + i);
        }
        UUID[] states = new UUID[sets.length * 8];
        HostSupport.inContext(rtc -> {
            for (int i = 0; i < sets.length; i++) {
                UUID state = ((IChangeSet) rtc.fetchLatest(sets[i])).changes().get(0).afterState().getStateId();
                for (int j = 0; j < 8; j++) {
                    states[j * sets.length + i] = state;
                }
            }
            return null;
        });
        VersionableQueryRecord[] records = HostSupport.inContext(rtc -> rtc.getScmMediator().getQueryRecords(states));
        for (int i = 0; i < states.length; i++) {
            assertEquals("d" + (i % sets.length), records[i].name);
        }
    }
}
