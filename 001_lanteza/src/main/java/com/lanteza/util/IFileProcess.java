/*
 * Callback that is handed one file at a time to act on.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
