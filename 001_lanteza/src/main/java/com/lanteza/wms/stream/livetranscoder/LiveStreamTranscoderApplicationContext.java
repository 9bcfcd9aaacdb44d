/*
 * Holds one application instance's transcoder template name and its template and profile folders,
 * all set through setters after construction.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The transcoder settings of an application instance: the template file name(s) and the
 * folders of the templates and of the encoding profiles.
 */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Fixed at construction; there is no setter.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * The three strings default to empty rather than null, so callers can use them before any
	 * setter runs.
	 */
	protected String templateName = "";
	protected String templateDir = "";
	protected String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
