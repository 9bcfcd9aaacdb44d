/*
 * The server as the rest of the program uses it: lifecycle listeners, properties, the command
 * interface, user agents, the handler and transport thread pools with their core sizes, connection
 * and I/O counters in total or by type, dynamic log settings and the UDP port manager. In Server
 * the typed counter getters index arrays of 7, so a type outside 0 to 6 throws.
 */
package com.lanteza.wms.server;

import java.util.List;
import java.util.Properties;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

public interface IServer
{
	public void addServerListener(IServerNotify listener);
	public WMSProperties getProperties();
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public void setUserAgents(String[] userAgents);
	public String[] getUserAgents();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextKey);
	public UDPPortManager getUDPPortManager();
}
