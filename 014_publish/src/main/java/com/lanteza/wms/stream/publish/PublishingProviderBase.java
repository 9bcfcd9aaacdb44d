/*
 * Holds one flag, on by default, for subclasses to read; this base has no methods of its own.
 */
package com.lanteza.wms.stream.publish;

/**
 * Base of the providers that feed a server-side publisher: whether the onMetaData packets of
 * the source are passed on.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public PublishingProviderBase()
	{
	}
}
