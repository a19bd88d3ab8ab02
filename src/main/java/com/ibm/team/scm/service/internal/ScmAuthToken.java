/*
 * Holds one user's token string, its creation time and the roles captured at creation, and
 * converts them to and from the bytes stored in the token table. serialize and deserialize must
 * stay in step, field by field.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ScmAuthToken {
	/**
	 * deserialize reads exactly this many chars for the token, so a token of any other length
	 * cannot round-trip.
	 */
	public static final int TOKEN_SIZE = 22;
	public final String token;

	// Creation time in milliseconds, taken from the server clock.
	public final long timeSet;
	public final Set<String> roles;
	public ScmAuthToken(String token, long timeSet, Set<String> roles) {
		super();
		this.token = token;
		this.timeSet = timeSet;
		// The given role set is stored as is, not copied.
		this.roles = roles;
	}

	private static String readChars(DataInputStream dIn, int numChars) throws IOException {
		char[] chars = new char[numChars];
		for (int i = 0; i != numChars; i++)
			chars[i] = dIn.readChar();
		return new String(chars);
	}

	/**
	 * Layout: 22 two-byte chars (44 bytes), an 8-byte time, a 4-byte role count, then for each
	 * role a 4-byte length and two bytes per char.
	 */
	public static ScmAuthToken deserialize(byte[] bytes) throws IOException {
		UnsynchronizedByteArrayInputStream bIn = new UnsynchronizedByteArrayInputStream(bytes);
		DataInputStream dIn = new DataInputStream(bIn);
		String token = readChars(dIn, TOKEN_SIZE);

		long timeSet = dIn.readLong();
		int nRoles = dIn.readInt();
		// Sized so that nRoles entries fit under HashSet's default 0.75 load factor without a
		// resize.
		Set<String> roles = new HashSet<String>(nRoles*4/3);
		for (int i = nRoles; i != 0; --i) {
			int len = dIn.readInt();
			roles.add(readChars(dIn, len));
		}
		return new ScmAuthToken(token, timeSet, roles);
	}

	public byte[] serialize() {
		UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			dOut.writeChars(token);
			dOut.writeLong(timeSet);
			dOut.writeInt(roles.size());
			for (String role : roles) {
				dOut.writeInt(role.length());
				dOut.writeChars(role);
			}
			dOut.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		return bOut.toByteArray();
	}
}
