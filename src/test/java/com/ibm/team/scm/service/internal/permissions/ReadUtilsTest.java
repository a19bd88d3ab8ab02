package com.ibm.team.scm.service.internal.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.Host;
import com.ibm.team.scm.service.internal.HostSupport;

/** Read access by custom context: public for all, private for the owner and admins, else the context's members. */
public class ReadUtilsTest {

    private final UUID owner = UUID.generate(), other = UUID.generate();

    private boolean canRead(UUID context, UUID reader, String role) throws Exception {
        TeamServiceContext.setCurrent(Host.contextFor("reader", Set.of(role)));
        return ReadUtils.validateCustomContext(HostSupport.service(IContextManagerService.class), context, owner, reader);
    }

    @After
    public void clear() {
        TeamServiceContext.setCurrent(null);
    }

    @Test
    public void customContextDecidesWhoReads() throws Exception {
        IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        HostSupport.addMember(area, HostSupport.signIn("reader"));
        UUID team = HostSupport.service(IRepositoryItemService.class).saveItem(area).getItemId();
        assertTrue(canRead(ReadUtils.CUSTOM_PUBLIC, other, "JazzUsers"));
        assertTrue(canRead(ReadUtils.CUSTOM_PRIVATE, owner, "JazzUsers"));
        assertFalse(canRead(ReadUtils.CUSTOM_PRIVATE, other, "JazzUsers"));
        assertTrue(canRead(ReadUtils.CUSTOM_PRIVATE, other, "JazzAdmins"));
        assertTrue(canRead(team, other, "JazzUsers"));
        assertFalse(canRead(UUID.generate(), owner, "JazzAdmins"));
    }
}
