/*
 * Process-wide cache keyed by absolute path, so callers naming the same file share one
 * AuthenticationPasswordFile.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared cache of password files, one AuthenticationPasswordFile per file path (each reloads
 * itself when its file changes).
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;
	private static Object instanceLock = new Object();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		// Lazy creation happens under a separate lock object, so two first callers cannot each
		// build an instance.
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new AuthenticationPasswordFiles();
			return instance;
		}
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// The absolute path is the key, so a relative path and its absolute form from the same
		// working folder map to one entry. Entries are never removed.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
