/*
 * Disk-backed hash map that stores each UUID key or value as its serialized string form and turns
 * it back into a UUID when reading.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.PersistentDiskBackedHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

public class UuidDiskBackedHashMap extends PersistentDiskBackedHashMap<UUID, UUID> {

	public UuidDiskBackedHashMap(long initialCapacity, double loadFactor, File file) {
		super(initialCapacity, loadFactor, file);
	}

	@Override
	protected long writeObject(Object o, int flags) throws IOException {
		// Objects that are not UUIDs go to the superclass unchanged.
		if (!(o instanceof UUID)) {
			return super.writeObject(o, flags);
		}
		
		final UnsynchronizedByteArrayOutputStream out = new UnsynchronizedByteArrayOutputStream();
		final ObjectOutputStream objOut = new ObjectOutputStream(out);
		// The string is serialized in memory first so the heap can allocate exactly out.size()
		// bytes before copying them to that offset.
		objOut.writeObject(((UUID)o).getUuidValue());
		objOut.flush();
		final long offset = heap.allocate(out.size());
		out.writeTo(heap.getOutputStream(offset));
		return offset;
	}
	
	@Override
	protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
		Object obj = super.readObject(in, flags);
		// A set lowest flag bit converts the stored string back to a UUID.
		if ((flags & 1) != 0) {
			return UUID.valueOf((String)obj);
		} else {
			return obj;
		}
	}
}
