package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Callbacks on a session's write requests: BaseIoSession calls the queue callback in write() and
 * the complete callback when the write's future completes.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
