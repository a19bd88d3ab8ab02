/*
 * Reads, assigns and writes version identifiers for versionable states, using text files where
 * each line holds an item UUID, a state UUID and a long version id, separated by commas. Each of
 * the three public entry points first claims a static flag shared by all instances, so a second
 * overlapping call is rejected. It then builds progress monitors and hands the repository work to
 * VersionIdMigrationUtils. Finally it clears the imported-identifier map and releases the flag.
 * Imported lines are kept in the map, keyed by state id, only when an output file is requested;
 * export then writes the repository identifiers and after them whatever imported entries are still
 * left.
 */
package com.ibm.team.scm.service.internal.identifiers;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.IScmIdentifierService;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmProgressMonitor;
import com.ibm.team.scm.service.internal.VersionIdMigrationUtils;
import com.ibm.team.scm.service.internal.replication.VersionableIdentifierWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ScmIdentifierService extends AbstractScmService implements IScmIdentifierService, VersionIdMigrationUtils.ServiceLocator {

	private static final Log logger = LogFactory.getLog(ScmIdentifierService.class);
	
	private static final char DELIMITER = ',';
	
	/**
	 * Static, so one running operation blocks every instance; start sets it and finish clears it.
	 */
	private static final AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * Filled by createWrapper only when recording; export removes each state id it writes, and
	 * every public method empties the map in its finally block.
	 */
	private Map<UUID, VersionableIdentifierWrapper> importedVersionIdentifiers = new HashMap<UUID, VersionableIdentifierWrapper>();

	private void start() throws TeamRepositoryException {
		// Fails instead of waiting when another operation already holds the flag.
		if (!started.compareAndSet(false, true)) {
			throw new TeamRepositoryException(Messages.getString("ScmIdentifierService.ConcurrentOperationDetected"),
					new IllegalStateException());
		}
	}
	
	private void finish() {
		started.set(false);
	}
	
	public boolean assignVersionIdentifiers(String inputFile, String outputFile, boolean overwrite, 
			IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException {
		// Called before the try so that a rejected call never reaches finally and cannot clear the
		// flag held by the running operation.
		start();
		try {
			// A missing handle is replaced by one wrapping a NullProgressMonitor, so the
			// ScmProgressMonitor below always gets a handle.
			if (monitorHandle == null) {
				monitorHandle = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(new NullProgressMonitor());
			}
			ScmProgressMonitor scmMonitor = new ScmProgressMonitor(this, monitorHandle);
			IProgressMonitor monitor = unwrap(monitorHandle);

			// Imported lines are kept for export only when there is somewhere to write them.
			boolean record = outputFile != null;
			boolean warned = false;
			
			// With no input file nothing is imported, and warned stays false.
			if (inputFile != null) {
				warned = importVersionIdentifiers(inputFile, overwrite, record, scmMonitor, monitor);
			}
			VersionIdMigrationUtils.assignVersionIdToExistObjects(this, scmMonitor, monitor);
			if (record) {
				exportVersionIdentifiers(outputFile, scmMonitor, monitor);
			}
			return warned;
		} finally {
			// Runs on failure too, so no stale imported entries carry over into the next call on
			// this instance.
			importedVersionIdentifiers.clear();
			finish();
		}
	}

	private IProgressMonitor unwrap(IRepositoryProgressMonitorHandle monitorHandle) {
		try {
			// If the fetch throws TeamRepositoryException, null is returned, so the callers may
			// pass a null IProgressMonitor on to VersionIdMigrationUtils.
			IRepositoryProgressMonitor monitor = (IRepositoryProgressMonitor) getService(IRepositoryItemService.class).fetchItem(monitorHandle, null);
			return monitor.getWrappedMonitor();
		} catch (TeamRepositoryException e) {
			return null;
		}

	}

	private VersionableIdentifierWrapper createWrapper(String input, boolean record) {
		// For example, "A,B,V" gives item A, state B and identifier V. A line with fewer than
		// three fields throws ArrayIndexOutOfBoundsException, and extra fields are ignored. A
		// later line with the same state id replaces the earlier map entry.
		String[] split = input.split(String.valueOf(DELIMITER));
		final UUID itemId = UUID.valueOf(split[0]);
		final UUID stateId = UUID.valueOf(split[1]);
		final VersionableIdentifier identifier = VersionableIdentifierUtil.toVersionIdentifier(split[2]);
		VersionableIdentifierWrapper wrapper = new VersionableIdentifierWrapper(itemId, stateId, identifier);
		if (record) {
			importedVersionIdentifiers.put(stateId, wrapper);
		}
		return wrapper;
	}

	private boolean importVersionIdentifiers(String inputFile, final boolean overwrite, final boolean record, 
			final ScmProgressMonitor scmMonitor, final IProgressMonitor monitor) throws IOException, TeamRepositoryException {
		FileReader fr = new FileReader(inputFile);
		boolean closed = false;
		// Single-element arrays let the anonymous classes below update values owned by this
		// method.
		final long[] count = new long[1];
		final BufferedReader reader = new BufferedReader(fr);
		try {
			VersionIdMigrationUtils.IVersionIdImportReader importReader = new VersionIdMigrationUtils.IVersionIdImportReader() {

				public VersionableIdentifierWrapper read() throws IOException {
					count[0]++;
					// The count goes up before the read, so the final end-of-file call is counted
					// too. The message is set at 10000, 20000 and so on.
					if (count[0] % 10000 == 0) {
						scmMonitor.setMessage(NLS.bind(Messages.getString("ScmIdentifierService.InputFileProcessingProgress"), String.valueOf(count[0])));						
					}

					String line = reader.readLine();
					
					// Null tells the caller that the input is exhausted.
					if (line == null) {
						return null;
					}
					
					return createWrapper(line, record);
				}
			};

			final boolean[] warned = new boolean[1];
			VersionIdMigrationUtils.IMessageHandler handler = new VersionIdMigrationUtils.IMessageHandler() {

				public void warning(String message) throws IOException {
					// Any warning makes the import return true, and the public methods pass that
					// back to their caller.
					warned[0] = true;
					logger.warn(message);
				}
			};
			
			VersionIdMigrationUtils.importVersionIds(this,  importReader, overwrite, handler, monitor);			
			// Closing here lets an IOException from close reach the caller. The flag then stops
			// the finally block from closing again, so that block only runs on the failure path,
			// where it logs instead of rethrowing.
			reader.close();
			closed = true;
			return warned[0];
		} finally {
			if (!closed) {
				try {
					reader.close();
				} catch (IOException e) {
					// Not rethrowing because it's more important to preserve prior exception.
					logger.error(LogMessageUtil.getSQLEMessage(), e);
				}
			}
		}
	}

	/**
	 * Writes the same three-field layout that createWrapper parses.
	 */
	private void write(BufferedWriter writer, VersionableIdentifierWrapper wrapper) throws IOException {
		final IVersionableIdentifier identifier = wrapper.getIdentifier();
		writer.write(wrapper.getItemId().getUuidValue());
		writer.write(DELIMITER);
		writer.write(wrapper.getStateId().getUuidValue());
		writer.write(DELIMITER);
		writer.write(identifier.getLongVersionId());
		writer.newLine();
	}

	private void exportVersionIdentifiers(String outputFile, final ScmProgressMonitor scmMonitor, final IProgressMonitor monitor) throws IOException, TeamRepositoryException {
		final long[] count = new long[1];
		boolean closed = false;
		// FileWriter truncates any existing file at this path.
		FileWriter fw = new FileWriter(outputFile);
		final BufferedWriter writer = new BufferedWriter(fw);
		try {
			VersionIdMigrationUtils.exportVersionIds(this, new VersionIdMigrationUtils.IVersionIdExportWriter() {

				public void write(VersionableIdentifierWrapper versionInfo) throws IOException {
					UUID stateId = versionInfo.getStateId();
					// Removing the state id means an entry that was both imported and found in the
					// repository is written only once.
					importedVersionIdentifiers.remove(stateId);
					ScmIdentifierService.this.write(writer, versionInfo);
					count[0]++;
					if (count[0] % 10000 == 0) {
						scmMonitor.setMessage(NLS.bind(Messages.getString("ScmIdentifierService.ExportFileProcessingProgress"), String.valueOf(count[0])));							
					}					
				}}, null);
			
			// Imported identifiers not exported from the repository are written as well
			for (VersionableIdentifierWrapper wrapper : importedVersionIdentifiers.values()) {
				write(writer, wrapper);
				count[0]++;
				if (count[0] % 10000 == 0) {
					scmMonitor.setMessage(NLS.bind(Messages.getString("ScmIdentifierService.ExportFileProcessingProgress"), String.valueOf(count[0])));							
				}					
			}

			writer.close();
			closed = true;
		} finally {
			if (!closed) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error(Messages.getString("ScmIdentifierService.Close_IOException"), e);
				}
			}
		}
	}
	
	/**
	 * Here the input file is only parsed into the map, never imported into the repository; its
	 * entries are merged into the output file.
	 */
	public void exportVersionIdentifiers(String inputFile, String outputFile, IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException {
		start();
		try {
			if (monitorHandle == null) {
				monitorHandle = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(new NullProgressMonitor());
			}
			ScmProgressMonitor scmMonitor = new ScmProgressMonitor(this, monitorHandle);
			
			if (inputFile != null) {
				long[] count = new long[1];
				FileReader fr = new FileReader(inputFile);
				BufferedReader reader = new BufferedReader(fr);
				try {
					for (String input = reader.readLine(); input != null; input = reader.readLine()) {
						count[0]++;
						if (count[0] % 10000 == 0) {
							scmMonitor.setMessage(NLS.bind(Messages.getString("ScmIdentifierService.InputFileProcessingProgress"), String.valueOf(count[0])));						
						}
	
						createWrapper(input, true);
					}
					reader.close();
					// Nulling the reader marks it as closed, so the finally block closes it only
					// on the failure path.
					reader = null;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							logger.error(Messages.getString("ScmIdentifierService.Close_IOException"), e);
						}
					}
				}
			}
			
			IProgressMonitor monitor = unwrap(monitorHandle);
			
			exportVersionIdentifiers(outputFile, scmMonitor, monitor);
						
		} finally {
			importedVersionIdentifiers.clear();
			finish();
		}
	}
	
	public boolean importVersionIdentifiers(String inputFile, String outputFile, boolean overwrite, 
			IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException {
		start();
		try {
			if (monitorHandle == null) {
				monitorHandle = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(new NullProgressMonitor());
			}
			ScmProgressMonitor scmMonitor = new ScmProgressMonitor(this, monitorHandle);
			IProgressMonitor monitor = unwrap(monitorHandle);
			// Without an output file nothing is recorded, so the map stays empty.
			if (outputFile == null) {
				return importVersionIdentifiers(inputFile, overwrite, false, scmMonitor, monitor);
			} 
			// Importing must come first, because export relies on the recorded map.
			boolean warned = importVersionIdentifiers(inputFile, overwrite, true, scmMonitor, monitor);
			exportVersionIdentifiers(outputFile, scmMonitor, monitor);
			return warned;
		} finally {
			importedVersionIdentifiers.clear();
			finish();
		}
	}
}
