/*
 * Declares a character writer of one named item, opened after init, that can either append to what
 * is there or not, as isAppend and setAppend report and choose. It takes raw bytes or characters
 * and strings, whole or in part; only the byte write declares no IOException.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(byte[] bytes, int offset, int size);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int off, int len) throws IOException;
	public void write(String str) throws IOException;
	public void write(String str, int off, int len) throws IOException;
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
