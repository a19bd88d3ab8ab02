/*
 * Writes an exception as a boolean flag, an optional marshalled data payload, then the exception
 * serialized as JSON, and reads it back in that same order. On write, String or item-handle data
 * is detached from a TeamRepositoryException with setData(null), so the passed exception is left
 * without its data, and the data is written through marshalObject. On read, the payload is read
 * first and the JSON is deserialized next. The payload is then put back on the rebuilt exception.
 * Writer and reader must keep the flag, payload and JSON steps in the same order.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Specialized Marshalling code for exceptions. This code relies on the serialization
 * code we have for the <code>TeamRepositoryException</code> class, which is somewhat hacky,
 * by invoking those internal methods.
 */
public class ExceptionMarshaller extends AbstractReplicationMarshaller {

	/**
	 * Data of any other type stays on the exception and is carried only by the JSON serializer,
	 * with the flag written as false.
	 */
	public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream,
			ReplicationMarshallingContext context) throws TeamRepositoryException {
		try {
			Object data = null;
			int dataType = 0;
			if (object instanceof TeamRepositoryException) {
				TeamRepositoryException tre = (TeamRepositoryException) object; 
				if (tre.getData() instanceof String) {
					data = (String) tre.getData();
					tre.setData(null);
					// string
					dataType = ReplicationMarshaller.STRING;
				} else if (tre.getData() instanceof IItemHandle) {
					data = (IItemHandle)tre.getData();
					tre.setData(null);
					// item handle
					dataType = ReplicationMarshaller.ITEM_HANDLE;
				}
			}
			DataOutputStream dos = asDataOutputStream(outputStream);
			// The flag tells the reader whether a marshalled payload comes before the JSON text.
			dos.writeBoolean(data != null);
			if (data != null) {
				marshalObject(dos, data, dataType, context); 			
			}
			// The JSON goes straight to the raw output stream as UTF-8, after whatever the data
			// stream wrote for the flag and payload.
			ISerializer2 serializer = ISerializer2.FACTORY.newInstance(HttpUtil.MediaType.JSON, "", false, null);				
			OutputStreamWriter w = new OutputStreamWriter(outputStream, HttpUtil.CharsetEncoding.UTF8.toCharset());		
			serializer.serializeException((Throwable) object, 0, w);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
	}

	/**
	 * Never returns normally: a rebuilt TeamRepositoryException is rethrown with its data
	 * restored, any other throwable is wrapped, and read or parse failures become
	 * TeamRepositoryException too.
	 */
	public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context)
			throws TeamRepositoryException {
		try {
			DataInputStream dis = asDataInputStream(inputStream);		
			boolean hasdata = dis.readBoolean();
			Object data = null;
			if (hasdata) {
				data = demarshalObject(dis, context);
			}
			IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(HttpUtil.MediaType.JSON, null);
			InputStreamReader r = new InputStreamReader(inputStream, HttpUtil.CharsetEncoding.UTF8.toCharset());
			// Exception classes are resolved through this marshaller's own class loader.
			Throwable throwable = deserializer.deserializeException(r, getClass().getClassLoader(), null);
			if (throwable instanceof TeamRepositoryException)  {
				TeamRepositoryException tre = (TeamRepositoryException) throwable;
				if (data != null) {
					tre.setData(data);
				}
				throw tre;
			} else {
				throw new TeamRepositoryException(throwable);
			}
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);			
		}
	}

}
