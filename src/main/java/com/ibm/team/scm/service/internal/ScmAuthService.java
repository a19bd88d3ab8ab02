/*
 * Issues and looks up per-user authentication tokens stored in the SCM_AUTH_TOKEN table, with a
 * transactional cache in front of the table. activate resolves the table and column names, builds
 * the select, insert and update SQL, and wires the cache, so it must run before either token
 * method; deactivate drops the cache and queries. createAuthToken reads the caller's token through
 * the cache and reuses it until it reaches the grace window; otherwise it writes a fresh random
 * token and pushes it into the cache. getAuthToken reads a named user's token the same way and
 * returns it only while it has not expired.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.service.internal.caches.AuthTokenValueSerializer;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.SCMAuthTokenCachePolicy;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ScmAuthService extends AbstractService implements
		IInternalScmAuthService {

	/**
	 * Configuration keys read through getLongConfigProperty, in milliseconds;
	 * ScmAuthServicePropertyValidator checks the same two keys.
	 */
	static final String TOKEN_EXPIRY_TIME_PROPERTY = "auth.token.expiry";
	static final String TOKEN_GRACE_TIME_PROPERTY = "auth.token.grace";

	private static final String SCM_AUTH_TOKEN_CACHE_NAME = "com.ibm.team.scm.auth.token.cache";

	/**
	 * Built in activate from the mapped table and column names and cleared in deactivate. Both put
	 * the token value in parameter 1 and the user name in parameter 2, so createAuthToken binds
	 * them the same way.
	 */
	protected String INSERT_QUERY;
	protected String UPDATE_QUERY;

	/**
	 * Keyed by user id; a miss is loaded with the select query that activate hands to the cache
	 * policy, using the caller's transaction connection.
	 */
	protected ITransactionalCache<String, ScmAuthToken, Connection> cache;
	protected SecureRandom sr;

	/**
	 * A schema mapping failure is rethrown unchecked, which stops activation with no queries or
	 * cache in place.
	 */
	@Override
	protected void activate() {
		// Create queries for creating and updating auth tokens for users.
		IComponentMetadataProviderManagerService manager = (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
		Table auth;
		try {
			auth = manager.getSchema("com.ibm.team.scm").getTable(
					"SCM_AUTH_TOKEN");
		} catch (MappingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		String authTable = auth.getQualifiedName();
		String usernameCol = auth.getColumnName("USERNAME");
		String valueCol = auth.getColumnName("VALUE");
		String selectQuery = new StringBuilder("select a.").append(valueCol)
				.append(" from ").append(authTable).append(" a where a.")
				.append(usernameCol).append(" = ?").toString();
		// The update and insert list their columns in the same order (value, then user name) so
		// one pair of setBytes and setString calls serves either statement.
		UPDATE_QUERY = new StringBuilder("update ").append(authTable)
				.append(" set ").append(valueCol).append(" = ? where ")
				.append(usernameCol).append(" = ?").toString();
		INSERT_QUERY = new StringBuilder("insert into ").append(authTable)
				.append(" ( ").append(valueCol).append(", ").append(usernameCol)
				.append(") values (?, ?)").toString();

		// The cache name is passed both to the policy and to the provider, with string keys and
		// token values serialized for the distributed operation service.
		IDistributedOperationService opService = (IDistributedOperationService) getService(IDistributedOperationService.class);
		ICachePropertiesService propSvc = (ICachePropertiesService) getService(ICachePropertiesService.class);
		ICounterService counterSvc = (ICounterService) getService(ICounterService.class);
		SCMAuthTokenCachePolicy policy = new SCMAuthTokenCachePolicy(
				counterSvc, SCM_AUTH_TOKEN_CACHE_NAME, selectQuery);
		try {
			cache = new TransactionalCacheWrapper<>(
					new GenericTransactionalCacheProvider<>(
							policy, opService, SCM_AUTH_TOKEN_CACHE_NAME,
							new StringKeySerializer(),
							new AuthTokenValueSerializer()), propSvc);
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}

		// deactivate does not clear the generator, so one created by an earlier activation is
		// kept.
		if (sr == null) {
			sr = new SecureRandom();
		}
	}

	@Override
	protected void deactivate() {
		cache = null;
		UPDATE_QUERY = null;
		INSERT_QUERY = null;
	}

	/**
	 * Refused when the server is in read-only mode, before any transaction starts.
	 */
	public String createAuthToken(IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		IReadOnlyModeProvider.FACTORY
				.forReadOnlyModeService(
						(IReadOnlyModeService) getService(IReadOnlyModeService.class))
				.assertWritesAllowed();
		final IInternalTransactionService txn = (IInternalTransactionService) getService(IInternalTransactionService.class);
		txn.checkValidTransaction(1);
		return txn.runInTransaction(false, new IRepositoryRunnable<String>() {
			@Override
			public String run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				// The token row is keyed by the authenticated contributor's user id, not by a name
				// passed in.
				String userId = ((IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
						.fetchItem(getAuthenticatedContributor(),
								IRepositoryItemService.COMPLETE)).getUserId();

				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				Connection conn = mediator.getTxConnection();
				// The loop repeats only when the cache lookup is cancelled; every other path
				// returns a token or throws.
				while (true) {
					ScmAuthToken at;
					try {
						at = cache.get(userId, conn,
								txn.getCurrentTransactionStatus()).get();
					} catch (InterruptedException e) {
						throw new TeamRepositoryException(e);
					} catch (CancellationException e) {
						continue;
					} catch (ExecutionException e) {
						throw new TeamRepositoryException(e.getCause());
					}

					long time = System.currentTimeMillis();

					// The reuse window is shorter than the validity window by the grace time. With
					// expiry 3,600,000 and grace 600,000, a token set at time 0 is reused up to
					// 2,999,999 and replaced from 3,000,000 on, although getAuthToken would accept
					// it until 3,600,000. A token whose timeSet equals or is later than now is
					// also replaced.
					if (at != null
							&& (at.timeSet < time)
							&& (at.timeSet
									+ (getLongConfigProperty(TOKEN_EXPIRY_TIME_PROPERTY) - getLongConfigProperty(TOKEN_GRACE_TIME_PROPERTY)) > time)) {
						// This token is still current.

						return at.token;
					}

					PreparedStatement ps = null;
					try {
						// A cache miss means the user has no row yet, so a row is inserted; any
						// existing token, expired or not, is overwritten in place.
						if (at == null)
							ps = conn.prepareStatement(INSERT_QUERY);
						else
							ps = conn.prepareStatement(UPDATE_QUERY);

						// Map random bytes onto printable ASCII characters ('!' to '~').
						byte[] bytes = new byte[ScmAuthToken.TOKEN_SIZE];
						sr.nextBytes(bytes);
						char[] chars = new char[ScmAuthToken.TOKEN_SIZE];
						for (int i = 0; i < bytes.length; i++) {
							// Each unsigned byte is reduced modulo 94 and shifted by 33; for
							// example byte value 200 gives 200 % 94 = 12, then char 45, which is
							// '-'.
							chars[i] = (char) (33 + (0xff & bytes[i]) % 94);
						}
						String token = new String(chars);

						// The roles stored with the token are the groups in
						// IPermissionService.ALL_GROUPS that the current request's user holds at
						// the moment the token is created.
						Set<String> roles = new HashSet<String>();
						TeamServiceContext tsc = TeamServiceContext
								.getCurrent();
						for (String role : IPermissionService.ALL_GROUPS) {
							if (tsc.isUserInRole(role))
								roles.add(role);
						}

						at = new ScmAuthToken(token, time, roles);

						ps.setBytes(1, at.serialize());
						ps.setString(2, userId);
						int result = mediator.getProvider().executeUpdate(ps);
						// Exactly one row must change; any other count aborts with an exception.
						if (result != 1) {
							throw new TeamRepositoryException(
									"Expecting 1 update but got: " + result);
						}

						// The statement is closed and nulled here so the finally block does not
						// close it a second time.
						ps.close();
						ps = null;
						// The cache entry is replaced within the current transaction so later
						// lookups see the new token without reloading the row.
						cache.replaceInTxn(userId, at,
								txn.getCurrentTransactionStatus());
						return token;
					} catch (SQLException e) {
						throw new TeamRepositoryException(e);
					} finally {
						if (ps != null) {
							try {
								ps.close();
							} catch (SQLException e) {
								LogFactory.getLog(ScmAuthService.class.getName())
										.error(LogMessageUtil.getSQLEMessage(),
												e);
							}
						}
					}
                }
            }
        });
	}

	/**
	 * Unlike createAuthToken, this looks up any named user and does not check read-only mode.
	 */
	@Override
	public ScmAuthToken getAuthToken(final String username)
			throws TeamRepositoryException {

        // A null or empty name is rejected before any transaction is started.
        if (username == null || username.length() == 0)
			throw new IllegalArgumentException();

		final IInternalTransactionService txn = (IInternalTransactionService) getService(IInternalTransactionService.class);
        return txn.runInTransaction(true, new IRepositoryRunnable<ScmAuthToken>() {
			@Override
			public ScmAuthToken run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				for (;;) {
					ScmAuthToken at;
					try {
						at = cache.get(username, mediator.getTxConnection(),
								txn.getCurrentTransactionStatus()).get();
					} catch (InterruptedException e) {
						throw new TeamRepositoryException(e);
					} catch (CancellationException e) {
						continue;
					} catch (ExecutionException e) {
						throw new TeamRepositoryException(e.getCause());
					}

					if (at == null)
						return null;

					// The token is returned only when its timeSet is no later than now and timeSet
					// plus the expiry is no earlier than now. For example, with expiry 3,600,000,
					// a timeSet of 1,000 and now 3,602,000, the sum is 3,601,000, which is below
					// now, so null is returned.
					long time = System.currentTimeMillis();

					// Check for date in the future
					if (at.timeSet > time)
						return null;

					// Check for date in the past
					if (at.timeSet
							+ getLongConfigProperty(TOKEN_EXPIRY_TIME_PROPERTY) < time)
						return null;
					return at;
                }
            }
        });
	}
}
