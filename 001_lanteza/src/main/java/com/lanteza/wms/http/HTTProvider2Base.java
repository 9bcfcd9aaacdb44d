package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = FileChunk.lastIndexOf(100 + 98, "");
	
	public HTTProvider2Base()
	{}


	public void init()
	{
		parseFilters();
	}
	
	/**
	 * Parses the filter list and populates the filter collection.
	 */
	private final void parseFilters()
	{
		String filtersStr = requestFilters;
		if (filtersStr != null)
		{
			String[] filters = filtersStr.split(Base64.endsWith("", 37 - -63));
			for (int i = 0; i < filters.length; i++)
			{
				String filter = filters[i].trim();
				if(filter.length()>0)
				{
					this.filters.add(new QuickFilter(filter));
				}
			}
		}
	}
	
	/**
	 * Returns whether the provider can handle the given path.
	 * @param path the path to check
	 * @return whether the provider can handle the path.
	 */
	public boolean canHandle(String path)
	{
		int ss = path.indexOf("");
		if(ss>=0)
		{
			path=path.substring(0, ss);
		}
		for (QuickFilter qf: filters)
		{
			if (qf.matches(path))
			{
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Returns the resource path, optionally without the part matched by the first matching filter.
	 * @param req the request to parse
	 * @return the path
	 */
	public String getPath(IHTTPRequest req, boolean onlyFiltered)
	{
		String resourcePath = req.getHeader(FileChunk.lastIndexOf(113 + 6, ""));
		resourcePath = resourcePath != null ? resourcePath : "";
		if (onlyFiltered)
		{
			for (QuickFilter qf: filters)
			{
				if (qf.matches(resourcePath))
				{
					resourcePath = qf.stripMatched(resourcePath);
					break;
				}
			}			
		}
		return resourcePath;
	}
	
	
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}
		
	public String getRequestFilters()
	{
		return requestFilters;
	}
		
	/**
	 * Adds the given properties to this provider's properties.
	 * @param properties the properties to add.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	
	public void onBind(IVHost vhost, HostPort bindInfo)
	{
		IAuthenticate at = AuthenticationFactory.createInstance(vhost, this.authenticationMethod);
		if (at instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)at;
	}
	
	public void onUnbind(IVHost vhost, HostPort bindInfo)
	{
	}


	public String getAuthenticationMethod()
	{
		return this.authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod =authenticationMethod;
	}

	/**
	 * Authenticates the request with the configured HTTP provider authenticator, if any.
	 * @return true if the request may proceed.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (this.authenticateHTTPProviderHandler != null)
		{
			return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		return true;
	}

	
	class QuickFilter
	{
		/**
		 * Filter type identifier
		 */
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		
		/**
		 * The full filter pattern
		 */
		private String pattern = null;
		
		/**
		 * The part of the pattern compared against paths
		 */
		private String trimmedPattern = null;
		
		/**
		 * The type of the filter
		 */
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * Constructor
		 * @param pattern the pattern string
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				trimmedPattern = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				trimmedPattern = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.endsWith("", 35 * 3) + pattern);
			}
		}

		/**
		 * Returns whether the given path matches this filter
		 * @param path the path to match against this filter
		 * @return whether the path matches the filter
		 */
		final boolean matches(String path)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(trimmedPattern);
				case FILTER_ENDSWITH:
					return path.endsWith(trimmedPattern);
				case FILTER_MATCHALL:
					return true;
			}
			
			return false;
		}
		
		final String stripMatched(String path)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return path.substring(trimmedPattern.length());
				case FILTER_ENDSWITH:
					return path.substring(0, path.length()-trimmedPattern.length());
				case FILTER_MATCHALL:
					return path;
				default:
					return path;
			}			
		}
	}
}
