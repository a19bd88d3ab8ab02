/*
 * Internal SCM service that caches history configurations, saves configuration descriptors,
 * removes expired progress monitors and exposes typed server configuration values. The caching
 * methods each run their work in one write transaction. When caching history configurations, a
 * duplicate-key database error raised by concurrent caching is swallowed. Monitor pruning deletes
 * expired items page by page, with one transaction per page, until a page comes back less than
 * full. The tracing flag is pushed to ScmTracingMonitor on activation and again whenever the
 * configuration changes.
 */
package com.ibm.team.scm.service.internal.tasks;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.query.BaseRepositoryProgressMonitorQueryModel;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ConfigurationsToSaveDescriptor;
import com.ibm.team.scm.service.internal.ScmTracingMonitor;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Implementation of the internal SCM service.
 */
public class InternalScmService extends AbstractScmService implements
        IInternalScmService {

	/**
	 * Configuration property keys, each read through the matching typed getter below.
	 */
	private static final String MAX_ENTRIES_PROPERTY = "era.size"; //$NON-NLS-1$

	private static final String VALIDATION_ENABLED_PROPERTY = "enable.validation"; //$NON-NLS-1$
    
    private static final String DISTRIBUTED_ENABLED_PROPERTY = "enable.distributed"; //$NON-NLS-1$
    
    private static final String HIERARCHICAL_COMPONENTS_ENABLED_PROPERTY = "enable.hierarchical.components"; //$NON-NLS-1$

    private static final String ENCOURAGE_UNIQUE_COMPONENTS = "discourage.duplicate.component.names"; //$NON-NLS-1$

    private static final String PROXY_HOST = "replication.proxy.host"; //$NON-NLS-1$

    private static final String PROXY_PORT = "replication.proxy.port"; //$NON-NLS-1$

    private static final String PROXY_USERNAME = "replication.proxy.username"; //$NON-NLS-1$

    private static final String PROXY_PASSWORD = "replication.proxy.password"; //$NON-NLS-1$

    private static final String TRACING_THRESHOLD = "fetch.tracing.threshold"; //$NON-NLS-1$

    private static final String SCM_TRACE_ENABLED_PROPERTY = "enable.service.trace"; //$NON-NLS-1$

    private static final String LCA_ENABLED_PROPERTY = "enable.lca"; //$NON-NLS-1$
    
    private static final String MAX_COMPARE_REQUESTS_PROPERTY = "max.compare.requests"; //$NON-NLS-1$
    
	/**
	 * Public keys, so other code can refer to the same filename property names.
	 */
	public static final String ILLEGAL_FILENAME_CHARACTERS_PROPERTY = "illegal.filename.chars"; //$NON-NLS-1$
    public static final String ALLOW_TRAILING_SPACE_IN_FILENAME_PROPERTY = "allow.trailing.space";  //$NON-NLS-1$
    
    public InternalScmService() {
        super();
    }
    

    /**
     * Both arrays are indexed together, so sane must have at least graphNodes.length entries. Only
     * graphNodes and its elements are checked for null.
     */
    @Override
    public void cacheHistoryConfigurations(final String[] graphNodes, final boolean[] sane) throws TeamRepositoryException {
        if (graphNodes == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (int i = 0; i < graphNodes.length; i++) {
            if (graphNodes[i] == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        try {
	        // All missing nodes are built in a single write transaction, so either every build
	        // commits or none does.
	        runInTransaction(false, new IScmTransactionContextRunnable() {
	            
	            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
	                for (int i = 0; i < graphNodes.length; i++) {
	                    // A node that already has a configuration is skipped, which keeps repeated
	                    // or duplicate ids from being built twice within this transaction.
	                    if (rtc.getConfigForHistoryGraphNode(graphNodes[i]) == null) {
	                        HistoryGraphUtil.buildConfigurationInTransaction(graphNodes[i], sane[i], rtc);
	                    }
	                }
	                return null;
	            }
	        }, null);
        }
        // a duplicate key error is ignored, anything else is rethrown
        catch (InternalRepositoryException ex) {
            // The duplicate-key check unwraps exactly this chain: InternalRepositoryException,
            // then TeamRepositoryException, then InternalRepositoryException, then SQLException. A
            // SQLException at any other depth leaves isDuplicateKey false, and the exception is
            // rethrown.
            boolean isDuplicateKey = false;
            Throwable cause = ex.getCause();
            if (cause instanceof TeamRepositoryException) {
                cause = cause.getCause();
	            if (cause instanceof InternalRepositoryException) {
	                cause = cause.getCause();
	                if (cause instanceof SQLException) {
	                    // The duplicate-key test depends on the active database provider, so the
	                    // provider is looked up from the metadata service.
	                    isDuplicateKey = DBProviderUtil.isDuplicateKeyError(
	                            getService(IComponentMetadataProviderManagerService.class).getDbProvider(),
	                            (SQLException) cause);
	                }
	            }
            }
            if (!isDuplicateKey) {
                throw ex;
            }
        }
    }

    @Override
    public void cacheConfigurations(final ConfigurationsToSaveDescriptor desc) throws TeamRepositoryException {
        // A null descriptor is rejected before any transaction is opened.
        if (desc == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        runInTransaction(false, new IScmTransactionContextRunnable() {
            
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                rtc.saveDesc(desc);
                return null;
            }
        }, null);
    }

    /**
     * Pages hold at most 128 items and each page is deleted in its own transaction. For example,
     * 300 expired monitors give pages of 128, 128 and 44, so three transactions run. With exactly
     * 256 expired monitors, a third transaction runs, finds nothing and ends the loop.
     */
    @Override
    public void pruneProgressMonitors(long expiredInSeconds) throws TeamRepositoryException {
        // A one-element array lets the anonymous runnable report back whether another page is
        // needed.
        final boolean[] hasMore = { true };
        // convert input in seconds to milliseconds
        long expired = expiredInSeconds * 1000L;
        // calculate the time where every monitor earlier than this is scrubbable
        final Timestamp timeToScrub = new Timestamp(System.currentTimeMillis() - expired);
        // build a query for all monitors that have been modified prior to the request time
        BaseRepositoryProgressMonitorQueryModel.RepositoryProgressMonitorQueryModel c
            = BaseRepositoryProgressMonitorQueryModel.RepositoryProgressMonitorQueryModel.ROOT;
        final IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // The date argument is a placeholder, and timeToScrub is bound to it on each queryItems
        // call.
        IPredicate predicate = c.modified()._lt(query.newDateTimeArg());
        query.filter(predicate);
        // This limit must match the 128 in the hasMore test. Otherwise the loop would stop too
        // early or run an extra empty pass.
        query.setResultLimit(128);
        final IRepositoryItemService itemService = getRepositoryItemServiceForScm();
        final IServerQueryService queryService = getService(IServerQueryService.class);
        // walk all pages until no more
        while (hasMore[0]) {
            // each transaction can only delete as much as a single result
            runInTransaction(false, new IRepositoryRunnable<Object>() {            
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    int cnt = 0;
                    // Each pass queries again from the start, because the rows deleted in earlier
                    // passes no longer match.
                    IItemQueryResult page = queryService.queryItems(query,  new Object[] { timeToScrub });
                    try {
                        for (; page.hasNext(); cnt++) {
                            itemService.deleteItemInTxn(page.nextHandle());
                        }
                    } finally {
                        // The page is closed even if a delete fails, and that failure then
                        // propagates out of the transaction.
                        page.close();
                    }
                    // A full page may mean more items remain. A shorter page proves that none do.
                    hasMore[0] = cnt >= 128;
                    return null;
                }
            });
        }
    }

	@Override
	public int getMaximumEraSize() {
    	return getIntegerConfigProperty(MAX_ENTRIES_PROPERTY);
	}

	@Override
	public boolean isValidationEnabled() {
        return getBooleanConfigProperty(VALIDATION_ENABLED_PROPERTY);
	}

    @Override
    public boolean isDistributedEnabled() {
        return getBooleanConfigProperty(DISTRIBUTED_ENABLED_PROPERTY);
    }
    
    @Override
    public boolean isHierarchicalComponentsEnabled() {
        return getBooleanConfigProperty(HIERARCHICAL_COMPONENTS_ENABLED_PROPERTY);
    }
	/**
	 * Read by activate and configurationChanged to keep ScmTracingMonitor in step with the
	 * configured value.
	 */
	public boolean isTracingEnabled() {
        return getBooleanConfigProperty(SCM_TRACE_ENABLED_PROPERTY);
	}

    @Override
    public boolean isLcaEnabled() {
        return getBooleanConfigProperty(LCA_ENABLED_PROPERTY);
    }

    @Override
    public boolean encourageUniqueComponentNames() throws TeamRepositoryException {
        return getBooleanConfigProperty(ENCOURAGE_UNIQUE_COMPONENTS);
    }

    @Override
    public String getProxyHost() {
        return getStringConfigProperty(PROXY_HOST);
    }

    @Override
    public String getProxyPassword() {
        return getStringConfigProperty(PROXY_PASSWORD);
    }

    @Override
    public int getProxyPort() {
        return getIntegerConfigProperty(PROXY_PORT);
    }

    @Override
    public String getProxyUserName() {
        return getStringConfigProperty(PROXY_USERNAME);
    }

    @Override
    public int getTracingThreshold() {
        return getIntegerConfigProperty(TRACING_THRESHOLD);
    }

    @Override
    protected void activate() {
        super.activate();
        // The tracing flag is set only after the superclass has activated, so that the
        // configuration can be read.
        ScmTracingMonitor.setEnabled(isTracingEnabled());
    }

    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // Re-applies the flag after a configuration change, so tracing follows the new value
        // without a restart.
        ScmTracingMonitor.setEnabled(isTracingEnabled());
    }
    
    @Override
	public String getIllegalFilenameCharacters() {
		return getStringConfigProperty(ILLEGAL_FILENAME_CHARACTERS_PROPERTY);
	}
    
    @Override
    public boolean allowTrailingSpaceInFilename() {
    	return getBooleanConfigProperty(ALLOW_TRAILING_SPACE_IN_FILENAME_PROPERTY);
	}
    
    @Override
    public int getMaximumCompareRequests() {
    	return getIntegerConfigProperty(MAX_COMPARE_REQUESTS_PROPERTY);
	}
}
