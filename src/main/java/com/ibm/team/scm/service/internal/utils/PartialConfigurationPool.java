/*
 * Caches PartialConfiguration objects by configuration item id, holding each through a weak
 * reference so the garbage collector can reclaim any that nothing else uses. Cleared references
 * arrive on a shared queue, and purge drains it to drop their map entries. getPartialConfiguration
 * reuses a live cached instance or creates and registers a new one.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ConfigurationHandle;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Pools partial configurations by configuration id, holding each one through a weak reference.
 */
public class PartialConfigurationPool
{
	private final Map<UUID, ConfigurationEntry> partialConfigurations = new HashMap<UUID, ConfigurationEntry>();
	private final ReferenceQueue<PartialConfiguration> queue = new ReferenceQueue<PartialConfiguration>();
	private final Log log;
	
	public PartialConfigurationPool(Log systemErrorLog) {
		this.log = systemErrorLog;
	}

	private void purge() {
		ConfigurationEntry e;
		while((e = (ConfigurationEntry)queue.poll()) != null) {
			// Identity check: a stale entry must not remove a newer entry since stored under the
			// same id.
			if(partialConfigurations.get(e.getId()) == e)
				partialConfigurations.remove(e.getId());
		}
	}

	public PartialConfiguration lookupPartialConfiguration(ConfigurationHandle config) {
		purge();
		PartialConfiguration result;
		ConfigurationEntry e = partialConfigurations.get(config.getItemId());
		if(e != null) {
			result = e.get();
			if(result == null)
				purge();
			return result;
		}
		return null;
	}

	public PartialConfiguration getPartialConfiguration(ConfigurationHandle config, long numSelections) {
		PartialConfiguration c = lookupPartialConfiguration(config);
		if(c != null)
			return c;
		
		c = new PartialConfiguration(config, numSelections, log);
		// Replaces any entry whose referent was already cleared; that old entry is later skipped
		// by purge's identity check.
		partialConfigurations.put(config.getItemId(), new ConfigurationEntry(c, queue));
		purge();
		return c;
	}

	public void clear() {
		partialConfigurations.clear();
		purge();
	}
		
	private static class ConfigurationEntry extends WeakReference<PartialConfiguration> {
		private final UUID id;
		
		public ConfigurationEntry(PartialConfiguration cfg, ReferenceQueue<? super PartialConfiguration> queue) {
			super(cfg, queue);
			// Id is kept separately because a cleared reference can no longer reach its
			// configuration.
			this.id = cfg.getConfiguration().getItemId();
		}

		public UUID getId() {
			return id;
		}
	}

}
