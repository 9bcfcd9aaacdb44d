/*
 * Extends the provider with an init step, a check of which paths it accepts, and request-filter
 * and authentication-method settings.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public String getRequestFilters();
	public void setRequestFilters(String requestFilters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
