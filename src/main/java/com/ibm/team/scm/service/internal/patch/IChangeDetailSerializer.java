/*
 * Defines a two-way conversion between a change detail and bytes: it writes a change detail to an
 * output stream and reads one back from an input stream.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.scm.common.IChangeDetail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IChangeDetailSerializer {

	void serializeChangeDetail(IChangeDetail changeDetail, OutputStream outputStream) throws IOException;
	IChangeDetail deserializeChangeDetail(InputStream inputStream) throws IOException;

}
