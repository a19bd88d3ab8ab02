/*
 * Persists and reads configuration rows and their per-item state selections over a caller-supplied
 * JDBC connection, which no method here commits or closes. The constructor asks the mapping
 * service for table and column names and builds every SQL statement once into final strings. Each
 * public method then prepares one of those strings and binds values in the positional order it
 * expects. All selection reads pass through jdbcFetchStateSelections, which expands an IN list of
 * configuration ids and turns each row into a StateSelection through createStateSelection.
 * Combining merges a base configuration with an overrides configuration, where an override row
 * with a null state removes that item from the result.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/*
 * TODO: Combine all these queries into iterators  
 */
@SuppressWarnings("restriction")
public class ConfigurationMediatorService extends MediatorServiceDelegator implements IConfigurationMediatorService {
	
	/**
	 * Used by every method to log SQL and repository failures just before they are rethrown as
	 * InternalRepositoryException.
	 */
	private static final Log logger = LogFactory.getLog(ConfigurationMediatorService.class);
	
  /**
   * Source of the database provider, asked on each call for string conversion and timestamp
   * storage, and in the constructor for the provider name that picks the DB2 tails.
   */
  private final IComponentMetadataProviderManagerService cmpms;
  
  /**
   * Binds seven values in column order: internal id, configuration id, item id, item type number,
   * state, parent item and name.
   */
  private final String INSERT_SELECTION;
  /**
   * Changes state, parent and name of the row keyed by configuration id (param 4) and item id
   * (param 5); the item id and type themselves are never rewritten.
   */
  private final String UPDATE_SELECTION;
  private final String DELETE_SELECTION;
  /**
   * Removes every selection of one configuration; used by clearAllStateSelections.
   */
  private final String DELETE_ALL_SELECTIONS;
  private final String CLONE_SELECTIONS;
  /**
   * Params in order: target id, overrides id, base id, target id, overrides id, matching the
   * left-to-right placeholder order of the two UNION ALL branches.
   */
  private final String COMBINE_SELECTIONS_INTO_THIRD;
  /**
   * Inserts into the overrides configuration each base row whose item id has no row in overrides.
   * Params: overrides id (select list), base id, overrides id. Null-state rows already in
   * overrides stay behind and are removed afterwards by DELETE_NULL_SELECTIONS.
   */
  private final String COMBINE_SELECTIONS_INTO_OVERRIDES;
  /**
   * Run only after COMBINE_SELECTIONS_INTO_OVERRIDES: during the join the null-state rows must
   * still exist so they hide their base items; once the insert is done they are deleted.
   */
  private final String DELETE_NULL_SELECTIONS;
  /**
   * Returns one row holding the count of base rows without an override plus the overrides rows
   * with a non-null state, which is the same set COMBINE_SELECTIONS_INTO_THIRD inserts. Params:
   * overrides id, base id, overrides id.
   */
  private final String SELECT_NUM_SELECTIONS_IN_COMBINATION;

  /**
   * Ends in an open IN list; jdbcFetchStateSelections adds one placeholder per configuration id
   * and then the suffix.
   */
  private final String SELECT_ALL_ITEMS_PREFIX;
  private final String SELECT_ALL_ITEMS_SUFFIX;
  /**
   * Ends in an IN so the single converted name can follow as the value list; it closes the
   * configuration list first.
   */
  private final String SELECT_ALL_LIKE_NAME_SUFFIX;
  /**
   * Followed by configuration placeholders, then SELECT_SOME_ITEMS_SUFFIX, whose trailing IN is
   * completed with the item id values and the tail.
   */
  private final String SELECT_SOME_ITEMS_PREFIX;
  private final String SELECT_SOME_ITEMS_SUFFIX;
  /**
   * Empty except on DB2, where it holds optimizer guidelines inside an SQL comment, so other
   * databases see nothing extra.
   */
  private final String SELECT_SOME_ITEMS_TAIL;
  /**
   * Same shape as the item query, but its suffix matches the parent item column, so the result is
   * the children of the given items.
   */
  private final String SELECT_SOME_ITEMS_CHILDREN_PREFIX;
  private final String SELECT_SOME_ITEMS_CHILDREN_SUFFIX;
  private final String SELECT_SOME_ITEMS_CHILDREN_TAIL;
  private final String SELECT_ROOT_ITEMS_PREFIX;
  /**
   * Keeps only rows with no parent item and a non-null state, so null-state override markers never
   * come back as roots.
   */
  private final String SELECT_ROOT_ITEMS_SUFFIX;
  
	/**
	 * Nine params: seven SET values, then item id and the expected current state id. Because the
	 * state id is part of the WHERE, an update based on a stale predecessor matches zero rows.
	 */
	private final String UPDATE_CONFIGURATION;
  private final String SELECT_CONFIGURATION;
  /**
   * Lists configurations that nothing refers to: not named as base, not named as overrides by
   * another row, and not cached by any change history.
   */
  private final String FIND_MISSING_CONFIGS;

	/**
	 * Resolves names for the Configuration type, its Selections child table and the ChangeHistory
	 * table, then builds every statement; the strings never change after construction.
	 */
	ConfigurationMediatorService(IMappingService mappingService, IComponentMetadataProviderManagerService metadataService, IMediatorService baseService) throws InternalRepositoryException {
		super(baseService);
    cmpms = metadataService;
		// The provider is only consulted here for its name, which decides whether the DB2 hint
		// tails are built.
		IDbProvider provider = cmpms.getDbProvider();
		
		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;

		// This sets up most of the INSERT, UPDATE and DELETE strings
    EClass cfgCls = pkg.getConfiguration();
    ItemType cfgType = ItemUtil.itemTypeFor(cfgCls);
    AbstractORMap selMap = mappingService.getMapForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections()});
    // Qualified name of the child table holding one row per selected item of a configuration.
    final String STATE_SELECTION_TABLE = selMap.getTableMap().getQualifiedName();
    
		final String STATE_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), pkg.getStateSelection_State()});
		final String SS_NAME_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), pkg.getStateSelection_Name()});
		
    final String SS_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), rpkg.getHelper_InternalId()});
    // The parent key column links each selection row to its owning configuration; the cast relies
    // on Selections being mapped to a child table.
    final String SS_PARENT_ID_COL = ((ChildTableMap)mappingService.getMapForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections()}).getTableMap()).getParentKeyColumn().getDbName();
    final String SS_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), pkg.getStateSelection_Item(), rpkg.getItemHandle_ItemId()});
		// An item handle is stored as an id column plus this discriminator column, which holds the
		// number given by ItemTypesToDBIDs for the item type.
		final String SS_ITEM_TYPE_COL = ((FeatureMap) mappingService.getMapForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), pkg.getStateSelection_Item()})).getReferenceDiscriminatorColumn().getDbName();
		// The selection's parent item id, distinct from SS_PARENT_ID_COL, which names the
		// configuration.
		final String SS_PARENT_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {pkg.getConfiguration_Selections(), pkg.getStateSelection_Parent()});
    
		INSERT_SELECTION = new StringBuilder()
			.append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ")
			.append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL)
			.append(", ").append(SS_NAME_COL).append(")")
			.append(" VALUES (?, ?, ?, ?, ?, ?, ?)")
			.toString();
		
		UPDATE_SELECTION = new StringBuilder()
			.append("UPDATE ").append(STATE_SELECTION_TABLE)
			.append(" SET ").append(STATE_COL).append(" = ?, ").append(SS_PARENT_COL).append(" = ?, ").append(SS_NAME_COL).append(" = ?")
			.append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ? AND ").append(SS_ITEM_ID_COL).append(" = ?")
			.toString();
		
		DELETE_SELECTION = new StringBuilder()
    	.append("DELETE FROM ").append(STATE_SELECTION_TABLE)
    	.append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ? AND ").append(SS_ITEM_ID_COL).append(" = ?")
    	.toString();
		
		DELETE_ALL_SELECTIONS = new StringBuilder()
  		.append("DELETE FROM ").append(STATE_SELECTION_TABLE)
  		.append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ?")
  		.toString();
		
		// Clone all selections from the source config id to the target one
		String uuid_type = metadataService.getGenerationContext("scm", "com.ibm.team.scm").getMapper().getColumnType(RepositoryPackage.eINSTANCE.getUUID());
		// Target id is param 1 because its placeholder sits in the select list ahead of the
		// WHERE's source id. The internal id column is copied unchanged, so cloned rows differ
		// from their sources only by configuration id.
		CLONE_SELECTIONS = new StringBuilder()
			.append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(") ")
			.append("SELECT ").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), ").append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(" FROM ").append(STATE_SELECTION_TABLE).append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ?")
			.toString();
		
		// Combine all selections from two configurations into a third (new) one
		
    final String SELECT_STATES_AND_ID =  new StringBuilder() /* all of these columns must appear in the INSERT */
    	.append("SELECT ").append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").append(SS_ITEM_ID_COL)
    	.append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL)
    	.append(", ").append(SS_NAME_COL)
    	.append(" FROM ").append(STATE_SELECTION_TABLE).append(" WHERE ").append(SS_PARENT_ID_COL)
    	.toString();
 		
		// The left branch keeps base rows (param 3) whose item id has no row in the overrides
		// subquery (param 2); the right branch adds overrides rows (param 5) with a non-null
		// state. Example: base holds A, B, C and overrides hold B with a new state and C with a
		// null state; the target receives A from base and the new B, while C is dropped.
		COMBINE_SELECTIONS_INTO_THIRD = new StringBuilder()
			.append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(") ")
			.append("(") /*************************************************** start outer join ****************************************************/
			.append("SELECT base.").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), base.").append(SS_ITEM_ID_COL).append(", base.").append(SS_ITEM_TYPE_COL).append(", base.").append(STATE_COL).append(", base.").append(SS_PARENT_COL).append(", base.").append(SS_NAME_COL).append(" FROM (")
			.append(SELECT_STATES_AND_ID).append("= ?) override")
			.append(" RIGHT OUTER JOIN (")
			.append(SELECT_STATES_AND_ID).append("= ?) base")
			.append(" ON base.").append(SS_ITEM_ID_COL).append(" = override.").append(SS_ITEM_ID_COL)
			.append(" WHERE override.").append(SS_ITEM_ID_COL).append(" IS NULL")
			.append(" UNION ALL ")
			.append("SELECT ").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), ").append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(" FROM ").append(STATE_SELECTION_TABLE).append(" WHERE ").append(SS_PARENT_ID_COL).append("= ? AND ").append(STATE_COL).append(" IS NOT NULL")
			/**************************************************** end outer join ****************************************************/
			.append(")")
			.toString();
		
		// Combine all selections from base configuration into overrides configuration
		COMBINE_SELECTIONS_INTO_OVERRIDES = new StringBuilder()
			.append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(") ")
			.append("SELECT base.").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), base.").append(SS_ITEM_ID_COL).append(", base.").append(SS_ITEM_TYPE_COL).append(", base.").append(STATE_COL).append(", base.").append(SS_PARENT_COL).append(", base.").append(SS_NAME_COL).append(" FROM (")
			.append(SELECT_STATES_AND_ID).append("= ?) base")
			.append(" LEFT OUTER JOIN (")
			.append(SELECT_STATES_AND_ID).append("= ?) override")
			.append(" ON base.").append(SS_ITEM_ID_COL).append(" = override.").append(SS_ITEM_ID_COL)
			.append(" WHERE override.").append(SS_ITEM_ID_COL).append(" IS NULL")
			.toString();
		
		// Remove null selections from configuration
		DELETE_NULL_SELECTIONS = new StringBuilder()
  		.append("DELETE FROM ").append(STATE_SELECTION_TABLE)
  		.append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ?").append(" AND ").append(STATE_COL).append(" IS NULL")
  		.toString();
				
		// Six columns without the internal id; processRow reads them by index as config id, item
		// id, type number, state, parent and name.
		final String SELECT_STATES =  new StringBuilder()
			.append("SELECT ").append(SS_PARENT_ID_COL).append(", ").append(SS_ITEM_ID_COL)
			.append(", ").append(SS_ITEM_TYPE_COL).append(", ").append(STATE_COL).append(", ").append(SS_PARENT_COL)
			.append(", ").append(SS_NAME_COL)
			.append(" FROM ").append(STATE_SELECTION_TABLE).append(" WHERE ").append(SS_PARENT_ID_COL)
			.toString();
		
		// Get count of combined selections of two configurations
		SELECT_NUM_SELECTIONS_IN_COMBINATION= new StringBuilder()
			.append("SELECT a.cnt + b.cnt FROM (")
			.append(/*********** --- base rows without an override --- ************/"SELECT COUNT(*) AS cnt FROM (")
			
			.append(SELECT_STATES_AND_ID).append("= ?) override")/**** overrides ****/
			.append(" RIGHT OUTER JOIN (")
			.append(SELECT_STATES_AND_ID).append("= ?) base")/**** base ****/
			.append(" ON base.").append(SS_ITEM_ID_COL).append(" = override.").append(SS_ITEM_ID_COL)
			.append(" WHERE override.").append(SS_ITEM_ID_COL).append(" IS NULL)")/**** no overrides ****/
			
			/**************************************************** end outer join ****************************************************/
			.append(" a, ").append(/*********** --- non-null override selections --- ************/"(SELECT COUNT(*) AS cnt FROM ").append(STATE_SELECTION_TABLE).append(" WHERE ").append(SS_PARENT_ID_COL).append("= ? AND ").append(STATE_COL).append(" IS NOT NULL)")
			.append(" b")
			.toString();

		/**
		 *  Select rows matching all config IDs
		 */
		SELECT_ALL_ITEMS_PREFIX = new StringBuilder(SELECT_STATES).append(" IN (").toString();
	  // With the prefix and placeholders this yields, for three configurations, a WHERE of the
	  // form IN (?,?,?) with nothing after it.
	  SELECT_ALL_ITEMS_SUFFIX = ")";
	  /**
	   * Select all items with a specific name
	   */
	  SELECT_ALL_LIKE_NAME_SUFFIX = new StringBuilder().append(") AND ").append(SS_NAME_COL).append(" IN ").toString();
		/**
		 *  Select rows of a specific set of item IDs that belong to any of the config IDs
		 */
		SELECT_SOME_ITEMS_PREFIX = new StringBuilder(SELECT_STATES).append(" IN (").toString();
		// Closes the configuration list and opens an item id IN list, which is completed after the
		// configuration placeholders.
		SELECT_SOME_ITEMS_SUFFIX= new StringBuilder().append(") AND ").append(SS_ITEM_ID_COL).append(" IN ").toString();
		// On DB2, optimizer guidelines are appended to steer the index joins
		SELECT_SOME_ITEMS_CHILDREN_PREFIX = new StringBuilder(SELECT_STATES).append(" IN (").toString();
		// Matches the parent item column, so the given ids select the children of those items in
		// the listed configurations.
		SELECT_SOME_ITEMS_CHILDREN_SUFFIX= new StringBuilder().append(") AND ").append(SS_PARENT_COL).append(" IN ").toString();
		// Only provider names starting with db2 get the guideline tails; every other provider gets
		// empty strings.
		if(provider.getName().startsWith("db2")) {
			// The guidelines enable in-list-to-join on the item id column and disable it on the
			// configuration column, with a nested loop join into the selection table.
			SELECT_SOME_ITEMS_TAIL = new StringBuilder()
				.append(" /* <OPTGUIDELINES><INLIST2JOIN TABLE=\"").append(STATE_SELECTION_TABLE).append("\" COLUMN=\"").append(SS_ITEM_ID_COL).append("\" OPTION=\"ENABLE\"/>")
				.append("<INLIST2JOIN TABLE=\"").append(STATE_SELECTION_TABLE).append("\" COLUMN=\"").append(SS_PARENT_ID_COL).append("\" OPTION=\"DISABLE\"/>")
				.append("<NLJOIN><ACCESS TABID=\"Q3\"/><ACCESS TABLE=\"").append(STATE_SELECTION_TABLE).append("\"/></NLJOIN>")
				.append("</OPTGUIDELINES> */")
				.toString();
			// Same guidelines as the item tail, but enabling in-list-to-join on the parent item
			// column that the children query filters on.
			SELECT_SOME_ITEMS_CHILDREN_TAIL = new StringBuilder()
				.append(" /* <OPTGUIDELINES><INLIST2JOIN TABLE=\"").append(STATE_SELECTION_TABLE).append("\" COLUMN=\"").append(SS_PARENT_COL).append("\" OPTION=\"ENABLE\"/>")
				.append("<INLIST2JOIN TABLE=\"").append(STATE_SELECTION_TABLE).append("\" COLUMN=\"").append(SS_PARENT_ID_COL).append("\" OPTION=\"DISABLE\"/>")
				.append("<NLJOIN><ACCESS TABID=\"Q3\"/><ACCESS TABLE=\"").append(STATE_SELECTION_TABLE).append("\"/></NLJOIN>")
				.append("</OPTGUIDELINES> */")
				.toString();
		} else {
			// other databases get no optimizer guidelines
			SELECT_SOME_ITEMS_TAIL = "";
			SELECT_SOME_ITEMS_CHILDREN_TAIL = "";
		}
		
		SELECT_ROOT_ITEMS_PREFIX = new StringBuilder(SELECT_STATES).append(" IN (").toString();
		// Root rows have no parent item; requiring a non-null state excludes override markers.
		SELECT_ROOT_ITEMS_SUFFIX= new StringBuilder().append(") AND ").append(SS_PARENT_COL).append(" IS NULL AND ").append(STATE_COL).append(" IS NOT NULL").toString();
		
		// This sets up most of the SELECT and UPDATE Configuration strings
		AbstractORMap configMap = mappingService.getTableMapFor(cfgType);
	  // Qualified name of the configuration item table targeted by UPDATE_CONFIGURATION,
	  // SELECT_CONFIGURATION and FIND_MISSING_CONFIGS.
	  final String CONFIG_TABLE = configMap.getTableMap().getQualifiedName();
	  final String CONFIG_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
	  final String CONFIG_STATE_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {RepositoryPackage.eINSTANCE.getItemHandle_StateId()});
	  final String CONFIG_MODIFIED_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {RepositoryPackage.eINSTANCE.getItem_Modified()});
	  // The modifier is stored by contributor item id only; selectConfigurationPrimary rebuilds a
	  // contributor handle from it.
	  final String CONFIG_MODIFIED_BY_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {RepositoryPackage.eINSTANCE.getItem_ModifiedBy(), RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
	  final String CONFIG_NUM_SELECTIONS_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {ScmPackage.eINSTANCE.getConfiguration_NumSelections()});
	  // Base and overrides configurations are stored as item ids; the base column may be NULL, as
	  // jdbcUpdateConfigurationPrimary binds NULL when there is no base.
	  final String CONFIG_BASE_CONFIGURATION_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {ScmPackage.eINSTANCE.getConfiguration_BaseConfiguration(), RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
	  final String CONFIG_NUM_SELECTIONS_IN_BASE_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {ScmPackage.eINSTANCE.getConfiguration_NumSelectionsInBase()});
	  final String CONFIG_OVERRIDES_CONFIG_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {ScmPackage.eINSTANCE.getConfiguration_OverridesConfiguration(), RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
	  
	  UPDATE_CONFIGURATION = new StringBuilder()
	  	.append("UPDATE ").append(CONFIG_TABLE)
	  	.append(" SET ").append(CONFIG_STATE_ID_COL).append("= ?, ").append(CONFIG_MODIFIED_COL).append(" = ?, ").append(CONFIG_MODIFIED_BY_COL).append(" = ?, ").append(CONFIG_NUM_SELECTIONS_COL).append("= ?, ")
	  	.append(CONFIG_BASE_CONFIGURATION_COL).append("= ?, ").append(CONFIG_NUM_SELECTIONS_IN_BASE_COL).append("= ?, ").append(CONFIG_OVERRIDES_CONFIG_COL).append("= ?")
	  	.append(" WHERE ").append(CONFIG_ITEM_ID_COL).append("= ? AND ").append(CONFIG_STATE_ID_COL).append(" = ?")
	  	.toString();
	  
	  SELECT_CONFIGURATION =  new StringBuilder()
	  	.append("SELECT ").append(CONFIG_STATE_ID_COL).append(", ").append(CONFIG_MODIFIED_BY_COL).append(", ").append(CONFIG_MODIFIED_COL).append(", ").append(CONFIG_NUM_SELECTIONS_COL)
	  	.append(", ").append(CONFIG_BASE_CONFIGURATION_COL).append(", ").append(CONFIG_NUM_SELECTIONS_IN_BASE_COL).append(", ").append(CONFIG_OVERRIDES_CONFIG_COL)
	  	.append(" FROM ").append(CONFIG_TABLE)
	  	.append(" WHERE ").append(CONFIG_ITEM_ID_COL).append(" = ?")
	  	.toString();
	  
	  // SQL statement to get orphan configurations
	  ItemType chType = ItemUtil.itemTypeFor(pkg.getChangeHistory());
	  AbstractORMap chMap = mappingService.getTableMapFor(chType);
	  final String CHANGE_HISTORY_TABLE = chMap.getTableMap().getQualifiedName();
	  // Column of the change history row that names its cached configuration; FIND_MISSING_CONFIGS
	  // treats any match as a reference.
	  final String CH_CACHED_CONFIG_COL = mappingService.getColumnDbNameForPath(chType, new EStructuralFeature[] {ScmPackage.eINSTANCE.getChangeHistory_CachedConfiguration(), RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
	  // Each LEFT OUTER JOIN finds a referrer; the IS NULL tests keep only configurations with
	  // none. The overrides join skips rows whose own id equals the referenced id, so a
	  // configuration naming itself as overrides does not count as referenced.
	  FIND_MISSING_CONFIGS = new StringBuilder()
	  	.append("SELECT DISTINCT cfg.").append(CONFIG_ITEM_ID_COL)
	  	.append(" FROM ").append(CONFIG_TABLE).append(" cfg")
	  	.append(" LEFT OUTER JOIN ").append(CONFIG_TABLE).append(" base ON base.").append(CONFIG_BASE_CONFIGURATION_COL).append(" = cfg.").append(CONFIG_ITEM_ID_COL)
	  	.append(" LEFT OUTER JOIN ").append(CONFIG_TABLE).append(" overrides ON overrides.").append(CONFIG_OVERRIDES_CONFIG_COL).append(" = cfg.").append(CONFIG_ITEM_ID_COL)
	  		.append(" AND overrides.").append(CONFIG_ITEM_ID_COL).append(" <> cfg.").append(CONFIG_ITEM_ID_COL)
	  	.append(" LEFT OUTER JOIN ").append(CHANGE_HISTORY_TABLE).append(" ch ON ch.").append(CH_CACHED_CONFIG_COL).append(" = cfg.").append(CONFIG_ITEM_ID_COL)
	  	.append(" WHERE base.").append(CONFIG_BASE_CONFIGURATION_COL).append(" IS NULL")
	  		.append(" AND overrides.").append(CONFIG_OVERRIDES_CONFIG_COL).append(" IS NULL")
	  		.append(" AND ch.").append(CH_CACHED_CONFIG_COL).append(" IS NULL")
	  	.toString();
	}
	
	/**
	 * Applies the three arrays in the order insert, update, delete, each as one batch against
	 * config_uuid. An empty array skips its statement; all three arrays must be non-null because
	 * their lengths are read.
	 */
	public void jdbcUpdateStateSelections(final UUID config_uuid, Connection conn, StateSelection newSelections[], StateSelection updatedSelections[], StateSelection deletedSelections[]) throws InternalRepositoryException {
		final IDbProvider provider = cmpms.getDbProvider();
		if ( newSelections.length > 0 ) {
			// Keyed by object identity, so lookups in setParams succeed because they use the same
			// type instances taken from the same selections.
			final Map<IItemType, Integer> itemType2DbId = new IdentityHashMap<IItemType, Integer>();
			// Resolved before the batch because setParams may only throw SQLException, while the
			// type lookup can throw InternalRepositoryException.
			addItemTypeDbIds(itemType2DbId, newSelections);
			BatchUpdate bu = new BatchUpdate() {
				public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
					StateSelection ss = (StateSelection) arg;
					IVersionableHandle item = ss.getItem();
					IItemType type = item.getItemType();
					Integer dbid = (Integer) itemType2DbId.get(type);
					UUID ssid = item.getItemId();
					// Params 1 and 3 both receive the item id, so each inserted row's internal id
					// equals its item id.
					setUuidParam(ps, 1, ssid);
					setUuidParam(ps, 2, config_uuid);
					setUuidParam(ps, 3, item.getItemId());
					// Never missing here, since addItemTypeDbIds visited every element of the same
					// array.
					ps.setInt(4, dbid.intValue());
					setUuidParam(ps, 5, ss.getState());
					setUuidParam(ps, 6, ss.getParent());
					// Names go through the provider's input conversion; reads reverse it with
					// convertOutputStringData.
					ps.setString(7, provider.convertInputStringData(ss.getName()));
				}

				public boolean resultMustBe1() {
					return true;
				}
			};
			bu.execute(conn, INSERT_SELECTION, newSelections);
		}
		
		// Updates match on configuration and item id; the selection's item is never changed.
		if ( updatedSelections.length > 0 ) {
			BatchUpdate bu = new BatchUpdate() {
				public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
					StateSelection ss = (StateSelection) arg;
					setUuidParam(ps, 1, ss.getState());
					setUuidParam(ps, 2, ss.getParent());
					ps.setString(3, provider.convertInputStringData(ss.getName()));
					setUuidParam(ps, 4, config_uuid);
					setUuidParam(ps, 5, ss.getItem().getItemId());
				}

				public boolean resultMustBe1() {
					return true;
				}
			};
			bu.execute(conn, UPDATE_SELECTION, updatedSelections);
		}
		
		// Deletes match only on configuration and item id; state, parent and name of the passed
		// selections are ignored.
		if ( deletedSelections.length > 0 ) {
			BatchUpdate bu = new BatchUpdate() {
				public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
					StateSelection ss = (StateSelection) arg;
					IVersionableHandle item = ss.getItem();
					setUuidParam(ps, 1, config_uuid);
					setUuidParam(ps, 2, item.getItemId());
				}

				public boolean resultMustBe1() {
					return true;
				}
			};
			bu.execute(conn, DELETE_SELECTION, deletedSelections);
		}
	}

  /**
   * Looks up each distinct item type once. Example: 500 selections over two types cause two
   * getDBID calls and leave a map of two entries.
   */
  private void addItemTypeDbIds(Map<IItemType, Integer> itemType2DbId, StateSelection[] selections) throws InternalRepositoryException {
    for ( int i=0; i<selections.length; i++ ) {
    	StateSelection ss = selections[i];
    	IVersionableHandle item = ss.getItem();
    	IItemType type = item.getItemType();
    	if ( !itemType2DbId.containsKey(type) ) {
    		Integer dbid = ItemTypesToDBIDs.INSTANCE.getDBID(type);
    		itemType2DbId.put(type, dbid);
    	}
    }
  }
  
  /**
   * Unchecked carrier that lets an InternalRepositoryException leave processRow, which may only
   * throw SQLException; jdbcFetchStateSelections unwraps it.
   */
  private static class WrappedInternalRepositoryException extends RuntimeException {
  	
  	private static final long serialVersionUID = -4385478830837484585L;

  	WrappedInternalRepositoryException(InternalRepositoryException cause) {
  		super(cause);
  	}
  }

  /**
   * @param queryBeforeHandlesPrefix note that no param may be set after itemIdValues
   */
  private List<StateSelection> jdbcFetchStateSelections(String queryBeforeHandlesPrefix, String queryBeforeHandlesSuffix, String queryAfterHandles, Connection conn, String configIds[], String itemIdValues[]) throws InternalRepositoryException {
  	// Builds prefix, one placeholder per configuration id and suffix, runs it with the item values
  	// and tail, and collects one StateSelection per row in result-set order.
  	final List<StateSelection> result = new ArrayList<StateSelection>();
  	ResultSet rs = null;
  	try {
  		// Capacity covers the placeholders: n ids need n question marks and n-1 commas, 2n-1
  		// characters, e.g. 5 for three ids.
  		StringBuilder query = new StringBuilder(queryBeforeHandlesPrefix.length() + queryBeforeHandlesSuffix.length() + 2*configIds.length);
  		query.append(queryBeforeHandlesPrefix);
  		query.append('?');
      // One placeholder was written above, so the loop adds configIds.length-1 more; three ids
      // give ?,?,?.
      for ( int i=configIds.length-1; i>0; i-- ) {
        query.append(',').append('?');
      }
      query.append(queryBeforeHandlesSuffix);
      // itemIdValues is null for the root and all-items queries, and queryAfterHandles is empty
      // except for the DB2 item tails.
      rs = QueryByBlocksFactory.exec(conn, query.toString(), configIds, itemIdValues, queryAfterHandles);
      
      final IDbProvider provider = cmpms.getDbProvider();
      
      FetchRows fetcher= new FetchRows(rs) {
      	@Override
      	protected void processRow() throws SQLException {
      		String raw_config_uuid = getString(1);
      		String raw_item_uuid = getString(2);
      		int raw_item_type = getInt(3);
      		String raw_state_uuid = getString(4);
      		String raw_parent_uuid = getString(5);
      		// Names are converted back from the provider's stored form before createStateSelection
      		// maps empty strings to null.
      		String raw_name = provider.convertOutputStringData(getString(6));
      		StateSelection ss;
      		try {
      			ss = createStateSelection(raw_config_uuid, raw_item_uuid, raw_item_type, raw_state_uuid, raw_parent_uuid, raw_name);
      		} catch (InternalRepositoryException ex) {
  		    // Wrapped so the repository failure passes through FetchRows unchanged and is rethrown
  		    // as itself below.
  		    throw new WrappedInternalRepositoryException(ex);
      		}
      		result.add(ss);
      	}  		
      };
      fetcher.execute();
      rs = null; // protect from finally block
      return result;
    }catch( WrappedInternalRepositoryException e)
    {
  		// The wrapped cause is always an InternalRepositoryException, since only processRow
  		// creates the wrapper.
  		InternalRepositoryException cause = (InternalRepositoryException) e.getCause();
  		logger.error(LogMessageUtil.getIREMessage(), cause);
      throw cause;
    }
    catch( IllegalArgumentException e )
    {
      // An IllegalArgumentException raised while building or running the query is converted so
      // callers only see the declared exception type.
      InternalRepositoryException ire =  new InternalRepositoryException(e);
    	logger.error(LogMessageUtil.getIREMessage(), ire);
      throw ire;
    } finally {
      // On success rs was cleared above, so the result set is only closed here after a failure.
      if (rs != null) {
        try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
        rs= null;
      }
    }
  }
  
  /**
   * Turns one fetched row into a selection. Its internal id receives the configuration id from
   * column 1, not the stored internal id, which the fetch queries do not select.
   */
  private StateSelection createStateSelection(String raw_config_uuid, String raw_item_uuid, int raw_item_type, String raw_state_uuid, String raw_parent_uuid, String raw_name) throws InternalRepositoryException {
		ItemType type = ItemTypesToDBIDs.INSTANCE.getType(raw_item_type);
		UUID itemId = UUID.valueOf(raw_item_uuid);
		// The type number from the discriminator column picks the item type, which builds the
		// handle for the stored item id.
		VersionableHandle vh = (VersionableHandle) type.createItemHandle(itemId, null);
		StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
		ss.setInternalId(UUID.valueOf(raw_config_uuid));
		ss.setItem(vh);
		// An empty stored name becomes null, so a selection written with a null name and one with
		// an empty name read back alike.
		if ( raw_name != null && raw_name.equals("") ) {
			ss.setName(null);
		} else {
			ss.setName(raw_name);
		}
		if ( raw_state_uuid != null) {
			ss.setState(UUID.valueOf(raw_state_uuid));
		} else {
			// A row without a state is an override marker: in combinations it removes the item
			// from the base rather than supplying a state.
			ss.setOverride(true);
		}
		if ( raw_parent_uuid != null ) {
			ss.setParent(UUID.valueOf(raw_parent_uuid));
		}
		return ss;
  }

	public List<StateSelection> selectRootItemStates(Connection conn, String configs[]) throws InternalRepositoryException {
		// No item list is passed, so only the configuration placeholders are bound.
		return jdbcFetchStateSelections(SELECT_ROOT_ITEMS_PREFIX, SELECT_ROOT_ITEMS_SUFFIX, "", conn, configs, null);
	}

	/**
	 * The IN-list queries rely on the database optimizer; on DB2 the item queries
	 * append optimizer guidelines that steer the index joins.
	 */
	public List<StateSelection> selectAllItemStates(Connection conn, String configs[]) throws InternalRepositoryException {
		// Every row of the listed configurations, including null-state override markers.
		return jdbcFetchStateSelections(SELECT_ALL_ITEMS_PREFIX, SELECT_ALL_ITEMS_SUFFIX, "", conn, configs, null);
	}
	
	public List<StateSelection> selectItemStates(Connection conn, String configs[], String itemIdValues[]) throws InternalRepositoryException {
    // Passes the DB2 item tail, which is appended after the item id list; no parameter may follow
    // it.
    return jdbcFetchStateSelections(SELECT_SOME_ITEMS_PREFIX, SELECT_SOME_ITEMS_SUFFIX, SELECT_SOME_ITEMS_TAIL, conn, configs, itemIdValues);
	}

	public List<StateSelection> selectChildItemStates(Connection conn, String configs[], String itemIdValues[]) throws InternalRepositoryException {
    // Returns rows whose parent item is one of itemIdValues within the listed configurations.
    return jdbcFetchStateSelections(SELECT_SOME_ITEMS_CHILDREN_PREFIX, SELECT_SOME_ITEMS_CHILDREN_SUFFIX, SELECT_SOME_ITEMS_CHILDREN_TAIL, conn, configs, itemIdValues);
	}

	public List<StateSelection> selectItemStatesByName(Connection conn, String config_ids[], String nameToMatch) throws InternalRepositoryException {
    // The name is converted exactly as on insert, so it compares with stored names in the same
    // form.
    return jdbcFetchStateSelections(SELECT_ALL_ITEMS_PREFIX, SELECT_ALL_LIKE_NAME_SUFFIX, "", conn, config_ids, new String[] { cmpms.getDbProvider().convertInputStringData(nameToMatch) });
	}

	/**
	 * Copies every selection of the source into the target and returns the number of rows
	 * inserted; zero when the source has none.
	 */
	public int cloneAllStateSelections(Connection conn, ConfigurationHandle sourceConfigHandle, ConfigurationHandle targetConfigHandle) throws InternalRepositoryException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(CLONE_SELECTIONS);
			setUuidParam(ps, 1, targetConfigHandle.getItemId());
			setUuidParam(ps, 2, sourceConfigHandle.getItemId());
			int rowCount = ps.executeUpdate();
			ps.close();
			ps = null;
			return rowCount;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
	}
	
	/**
	 * Counts the rows a combination would hold without writing them. Example: base has 10 rows,
	 * overrides has 3 for base items, 2 with states and 1 null; the result is 7 plus 2, which is
	 * 9.
	 */
	public long computeNumSelectionsInCombination(Connection conn, ConfigurationHandle base, ConfigurationHandle overrides) throws InternalRepositoryException {
		if ( base.sameItemId(overrides) ) {
			// Equal ids are refused before any SQL runs; with the same configuration on both sides
			// every base row would match an override.
			throw new IllegalArgumentException("Configurations must be distinct");
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SELECT_NUM_SELECTIONS_IN_COMBINATION);
			setUuidParam(ps, 1, overrides.getItemId());
			// Params 1 and 2 feed the outer join; param 3 feeds the count of non-null overrides.
			setUuidParam(ps, 2, base.getItemId());
			setUuidParam(ps, 3, overrides.getItemId());
			rs = ps.executeQuery();
			if ( !rs.next() ) {
	  		InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got none");
	    	logger.error(LogMessageUtil.getIREMessage(), ire);
				throw ire;
			}
			// A single row is expected because the query selects the sum of two one-row counts.
			long result = rs.getLong(1);
			// sanity check to ensure we only got one result
			if ( rs.next() ) {
	  		InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got more");
	    	logger.error(LogMessageUtil.getIREMessage(), ire);
				throw ire;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			return result;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
			if (rs != null) try {rs.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
	    if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}

	}

	/**
	 * Writes the combined selections into a third configuration and returns the rows inserted,
	 * which matches computeNumSelectionsInCombination for the same pair.
	 */
	public long combineConfigurations(Connection conn, ConfigurationHandle base, ConfigurationHandle overrides, ConfigurationHandle target) throws InternalRepositoryException {
		// All three ids must differ; the target being either source would make the insert read the
		// rows it is writing to.
		if ( target.sameItemId(base) || base.sameItemId(overrides) || overrides.sameItemId(target) ) {
			throw new IllegalArgumentException("All configurations must be distinct");
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(COMBINE_SELECTIONS_INTO_THIRD);
			// Params 1 and 4 are the target id in each branch's select list; 2 and 5 the overrides
			// id; 3 the base id.
			setUuidParam(ps, 1, target.getItemId());
			setUuidParam(ps, 2, overrides.getItemId());
			setUuidParam(ps, 3, base.getItemId());
			setUuidParam(ps, 4, target.getItemId());
			setUuidParam(ps, 5, overrides.getItemId());
			int rowCount = ps.executeUpdate();
			ps.close();
			ps = null;
			return rowCount;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
	}

	/**
	 * Merges base into the overrides configuration itself. Example: base 10 rows, overrides 3 rows
	 * for base items, 2 with states and 1 null; 7 rows are inserted, 1 null row deleted, the
	 * method returns 6 and the overrides configuration ends with 9 rows.
	 */
	public long combineConfigurations(Connection conn, ConfigurationHandle base, ConfigurationHandle overrides) throws InternalRepositoryException {
		if ( base.sameItemId(overrides) ) {
			throw new IllegalArgumentException("Configurations must be distinct");
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(COMBINE_SELECTIONS_INTO_OVERRIDES);
			setUuidParam(ps, 1, overrides.getItemId());
			setUuidParam(ps, 2, base.getItemId());
			setUuidParam(ps, 3, overrides.getItemId());
			long rowCount = ps.executeUpdate();
			ps.close();
			ps = null;

			// Deletion must follow the insert: the null rows had to be present during the join to
			// keep their base items out.
			ps = conn.prepareStatement(DELETE_NULL_SELECTIONS);
			setUuidParam(ps, 1, overrides.getItemId());
			// The result is rows inserted minus null rows deleted, not the final row count of the
			// configuration.
			rowCount -=  ps.executeUpdate();
			ps.close();
			ps = null;
			
			return rowCount;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
	}

	/**
	 * Returns the number of rows removed; zero when the configuration had no selections.
	 */
	public int clearAllStateSelections(Connection conn, ConfigurationHandle configHandle) throws InternalRepositoryException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(DELETE_ALL_SELECTIONS);
			setUuidParam(ps, 1, configHandle.getItemId());
			int rowCount = ps.executeUpdate();
			ps.close();
			ps = null;
			return rowCount;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
	}
	
	/**
	 * Binds a UUID parameter, or SQL NULL when the UUID is null
	 */
  protected static void setUuidParam(PreparedStatement ps, int parm, UUID uuid) throws SQLException {
  	// Null binds as a CHAR-typed NULL; otherwise the UUID's string value is bound.
  	if ( uuid == null ) {
  		ps.setNull(parm, Types.CHAR);
  	} else {
  		ps.setString(parm, uuid.getUuidValue());
  	}
  }
  
  /**
   * Updates the configuration row, matched by item id and predecessor state id
   * @throws InternalRepositoryException 
   */
	public void jdbcUpdateConfigurationPrimary(Connection conn, Configuration config) throws InternalRepositoryException {
		// Writes the configuration's scalar fields; a row count other than 1 fails the call.
		IDbProvider dbProvider = cmpms.getDbProvider();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(UPDATE_CONFIGURATION);
			int arg = 1;
			setUuidParam(ps, arg++, config.getStateId());
			// Providers that store longs get milliseconds since the epoch;
			// selectConfigurationPrimary reads the column back the same way.
			if (dbProvider.storesLongsForTimestamps()) {
				ps.setLong(arg++, config.getModified().getTime());
			} else {
				ps.setTimestamp(arg++, config.getModified());
			}
			setUuidParam(ps, arg++, config.getModifiedBy().getItemId());
			ps.setLong(arg++, config.getNumSelections());
			// A missing base configuration is written as NULL, which selectConfigurationPrimary
			// reads back as no base.
			setUuidParam(ps, arg++, (config.getBaseConfiguration() == null) ? null : config.getBaseConfiguration().getItemId());
			ps.setLong(arg++, config.getNumSelectionsInBase());
			setUuidParam(ps, arg++, config.getOverridesConfiguration().getItemId());
			// where arguments
			setUuidParam(ps, arg++, config.getItemId());
			// The predecessor is the state id expected in the row now; if another update already
			// changed it, zero rows match.
			setUuidParam(ps, arg++, config.getPredecessor());
			
			int rowCount = ps.executeUpdate();
			// Zero means the row is missing or its state id no longer equals the predecessor; both
			// fail the call.
			if ( rowCount != 1 ) {
	  		InternalRepositoryException ire = new InternalRepositoryException("Updated unexpected number of rows in Configuration table");
	    	logger.error(LogMessageUtil.getIREMessage(), ire);
	  		throw ire;
			}
			ps.close();
			ps = null;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
	}

	/**
	 * Reads the configuration row for config_uuid and builds a Configuration from it; no row or
	 * more than one row fails the call.
	 */
	public Configuration selectConfigurationPrimary(Connection conn, UUID config_uuid) throws InternalRepositoryException {
		IDbProvider dbProvider = cmpms.getDbProvider();
		PreparedStatement ps = null;
		Configuration cfg;
		try {
			ps = conn.prepareStatement(SELECT_CONFIGURATION);
			setUuidParam(ps, 1, config_uuid);

			ResultSet rs = ps.executeQuery();
			try {
				if ( rs.next() ) {
					UUID stateId = UUID.valueOf(rs.getString(1));
					UUID modifiedBy = UUID.valueOf(rs.getString(2));
					Timestamp modified;
					// Mirrors jdbcUpdateConfigurationPrimary: longs are milliseconds when the
					// provider stores longs for timestamps.
					if ( dbProvider.storesLongsForTimestamps()) {
						long modified_long = rs.getLong(3);
						modified = new Timestamp(modified_long);
					} else {
						modified = rs.getTimestamp(3);
					}
					long numSelections = rs.getLong(4);
					String baseConfig = rs.getString(5);
					long numSelectionsInBase = rs.getLong(6);
					UUID overridesConfig = UUID.valueOf(rs.getString(7));

					cfg = ScmFactory.eINSTANCE.createConfiguration();
					cfg.setItemId(config_uuid);
					cfg.setStateId(stateId);
					cfg.setModifiedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(modifiedBy, null));
					cfg.setModified(modified);
					cfg.setNumSelections(numSelections);
					// Without a base id both the base handle and numSelectionsInBase are left
					// unset, even if a count is stored.
					if ( baseConfig != null ) {
						ConfigurationHandle baseCfg = ScmFactory.eINSTANCE.createConfigurationHandle();
						baseCfg.setItemId(UUID.valueOf(baseConfig));
						cfg.setBaseConfiguration(baseCfg);
						cfg.setNumSelectionsInBase(numSelectionsInBase);
					}
					ConfigurationHandle overridesCfg = ScmFactory.eINSTANCE.createConfigurationHandle();
					overridesCfg.setItemId(overridesConfig);
					cfg.setOverridesConfiguration(overridesCfg);
					
					// Item ids should identify one row; a second row fails the call instead of
					// picking one.
					if ( rs.next() ) {
			  		InternalRepositoryException ire = new InternalRepositoryException("Only expecting 1 row in result");
			    	logger.error(LogMessageUtil.getIREMessage(), ire);
						throw ire;
					}
					rs.close();
					rs = null;
				} else {
		  		// A missing configuration is an error rather than a null return, so callers always
		  		// get a built Configuration.
		  		InternalRepositoryException ire = new InternalRepositoryException("Configuration " + config_uuid + " not found");
		    	logger.error(LogMessageUtil.getIREMessage(), ire);
		  		throw ire;
				}
			} finally {
				if (rs != null) try {rs.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
			}
			ps.close();
			ps = null;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
		return cfg;
	}

	/**
	 * Returns a handle for each configuration id listed by FIND_MISSING_CONFIGS, or an empty list
	 * when every configuration is referenced.
	 */
	public List<ConfigurationHandle> locateOrphanConfigurations(Connection conn) throws InternalRepositoryException {
		List<ConfigurationHandle> result = new ArrayList<ConfigurationHandle>();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(FIND_MISSING_CONFIGS);
			ResultSet rs = ps.executeQuery();
			try {
				while ( rs.next() ) {
					UUID configId = UUID.valueOf(rs.getString(1));
					ConfigurationHandle cfg = ScmFactory.eINSTANCE.createConfigurationHandle();
					cfg.setItemId(configId);
					result.add(cfg);
				}
				rs.close();
				rs = null;
			} finally {
				if (rs != null) try {rs.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
			}
			ps.close();
			ps = null;
		} catch (SQLException ex) {
			logger.error(LogMessageUtil.getSQLEMessage(), ex);
			throw new InternalRepositoryException(ex);
		} finally {
		  if (ps != null) try {ps.close();} catch (SQLException exx) { logger.error(LogMessageUtil.getSQLEMessage(), exx); }
		}
		return result;
	}
}
