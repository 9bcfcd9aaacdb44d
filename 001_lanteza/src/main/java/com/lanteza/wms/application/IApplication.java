/*
 * Contract of an application within a virtual host. It names, loads and shuts down application
 * instances and tells registered IApplicationInstanceNotify listeners about them. It also exposes
 * its paths, properties and start time. It reports message counts, byte counts and rates, and its
 * connection, license and I/O counters.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean force);
	public void shutdownAppInstance(String name);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String applicationInstanceName);
	/**
	 * Pairs with isAppInstanceLoaded, which answers whether an instance of that name is present.
	 */
	public IApplicationInstance getAppInstance(String applicationInstanceName);
	public String getName();
	public void setName(String applicationName);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	/**
	 * The overloads that take an int type address one counter of several, as
	 * getConnectionCounter(int) and getLicenseCounter(int) do.
	 */
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int type);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter);
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceCounter);
	/**
	 * Each count has a matching rate getter; the byte rates are double, while the message count
	 * rates are long.
	 */
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	/**
	 * The no-argument form returns a full ConnectionCounter, while the typed overload returns a
	 * ConnectionCounterSimple.
	 */
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	/**
	 * Both validators receive a counter and a holder, matching the IConnectionValidator and
	 * ILicenseValidator signatures.
	 */
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	/**
	 * The start date comes back as a String, not a Date; the running time is a fractional number
	 * of seconds.
	 */
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public LicenseCounter getLicenseCounter(int type);
}
