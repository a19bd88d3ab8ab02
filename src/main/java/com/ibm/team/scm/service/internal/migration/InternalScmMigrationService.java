/*
 * Supplies the SCM migration code with a ScmHistoryMigrationHelper. On activation it also maps the
 * SCM model's namespace URI to a pair made of the fixed starting version and the model version
 * reported by the component service. While a new-type handler is registered for ChangeHistory or
 * HistoricBasis, getHelper returns one helper cached in a field; otherwise each call builds a
 * fresh one.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.AbstractScmService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InternalScmMigrationService
	extends AbstractScmService
	implements IInternalScmMigrationService
{
	private static final String ORIGINAL_VERSION = "0.37";
	private Map<String, String[]> versions;
	private ScmHistoryMigrationHelper helper = null;
	
	@Override
	protected void activate()
	{
		super.activate();
		versions = new HashMap<String, String[]>();

		IComponentService componentService = getService(IComponentService.class);
		String modelVersion = componentService.getModelVersion(ScmPackage.eINSTANCE);	
		versions.put(ScmPackage.eINSTANCE.getNsURI(), new String[] {
			ORIGINAL_VERSION, modelVersion });
		// The map is made read-only only after it is filled.
		versions = Collections.unmodifiableMap(versions);
	}

	@Override
	public ScmHistoryMigrationHelper getHelper() throws TeamRepositoryException
	{
		if(isMigrationRunning()) {
			if(helper == null) {
				helper = new ScmHistoryMigrationHelper(this);
			}
			return helper;
		}
		return new ScmHistoryMigrationHelper(this);		
	}

	/**
	 * Replaces the helper that getHelper returns while migration runs.
	 */
	public void setHelper(ScmHistoryMigrationHelper helper) {
		this.helper = helper;
	}
	
	private boolean isMigrationRunning() throws TeamRepositoryException {
		INewTypeMigrationService service = getService(INewTypeMigrationService.class);
		if(service.getNewTypeHandlerForItemType(ChangeHistory.class) == null
				&& service.getNewTypeHandlerForItemType(HistoricBasis.class) == null) {
			return false;
		} else {
			return true;
		}
	}

}
