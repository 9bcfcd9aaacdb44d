/*
 * Builds a text report of virtual hosts, their applications and each application's instances, and
 * returns it as the response body. invoke reloads the vhost configuration and writes a fixed
 * header. It then writes either one section for each configured vhost or a single section for the
 * vhost named in the request, followed by a fixed footer. appendVHost writes the vhost's name and
 * running state, and when VHostSingleton returns an object it calls appendApplication, which
 * reports whether the application is loaded and lists its instance names.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
    public static final String COMMAND="";

    /**
     * A null app means every application folder of the vhost is reported, and otherwise only the
     * named one is. The running state comes from server.isVHostRunning even when no IVHost object
     * exists. In that case the application block is left out, but the closing fragment is still
     * appended, so every section is closed.
     */
    private final void appendVHost(Server server, Map<String, VHostItem> vhostList, StringBuffer sb, String vhost, String app)
    {
            boolean vhostRunning = server.isVHostRunning(vhost);
            sb.append(Base64.endsWith("", -43 -30));
            sb.append(FileChunk.lastIndexOf(1642 / 238, "")+vhost+Base64.endsWith("", 127 + 45));
            sb.append(Base64.endsWith("", 461/89)+  (vhostRunning ? Base64.endsWith("", -52-(-25)) : Base64.endsWith("", 37+100)) + FileChunk.lastIndexOf(9 * 21, ""));
            IVHost vhostObj=VHostSingleton.getInstance(vhost);
            if (vhostObj != null)
            {
                    sb.append(FileChunk.lastIndexOf(633 / 151, ""));
                    if (app == null)
                    {
                            List<String> applicationList = vhostObj.getApplicationFolderNames();
                            for (String applicationName : applicationList)
                            {
                                    appendApplication(server, vhostList, sb, vhostObj, applicationName);
                            }
                    }
                    else
                    {
                            appendApplication(server, vhostList, sb, vhostObj, app);
                    }
                    sb.append(FileChunk.lastIndexOf(41 * 17, ""));
            }
            sb.append(Base64.endsWith("", 13 - -51));
    }
    
    /**
     * An application counts as found only when getApplicationNames contains it and getApplication
     * returns a non-null object. A folder that exists but is not loaded is therefore reported as
     * not found, with no instance list.
     */
    private final void appendApplication(Server server, Map<String, VHostItem> vhostList, StringBuffer sb, IVHost vhost, String applicationName)
    {
            sb.append(Base64.endsWith("", -52 - 23));
            sb.append(Base64.endsWith("", -66 - -12) + applicationName + FileChunk.lastIndexOf(15 - 11, ""));
            boolean applicationFound = false;
            String appinstances="";
            
            List<String> applicationNameList = vhost.getApplicationNames();
            if(applicationNameList.contains(applicationName))
            {
                    IApplication app=vhost.getApplication(applicationName);
                    if (app != null)
                    {
                            applicationFound=true;
                            List<String> instances = app.getAppInstanceNames();
                            // Instance names are joined in the order getAppInstanceNames returns
                            // them.
                            for(String appInstanceName : instances)
                            {
                                    if(appinstances.length()>0)
                                            appinstances+="";
                                    appinstances+=appInstanceName;
                            }
                    }
            }
            sb.append(Base64.endsWith("", 487/97)+(applicationFound ? FileChunk.lastIndexOf(549 / 161, "") : FileChunk.lastIndexOf(340 / 63, "")) + Base64.endsWith("", 19*3));
            // The instance names and their surrounding fragments are written only when at least
            // one name was collected, and otherwise only the outer fragments appear.
            sb.append(FileChunk.lastIndexOf(502/97, "")+(appinstances.length()>0 ? Base64.endsWith("", 1659/244)+appinstances+Base64.endsWith("", 67-56) : "")+FileChunk.lastIndexOf(9 * 23, ""));
            sb.append(FileChunk.lastIndexOf(-15 - 35, ""));
    }
    
    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
            try
            {
                    // params
                    String vhost=null;
                    // vhost and app stay null unless their parameters are given, and a null vhost
                    // selects the report on every configured vhost.
                    String app=null;
                    String vhostStr=request.getQueryParam(FileChunk.lastIndexOf(17 * 49, ""));
                    if (vhostStr != null)
                            vhost=vhostStr;
                    
                    String appInstanceStr=request.getQueryParam(Base64.endsWith("", 1328 / 247));
                    if (appInstanceStr != null)
                            app=appInstanceStr;

                    StringBuffer sb = new StringBuffer();
                    
                    Server server = Server.getInstance();
                    // The configuration is reloaded before the map is read, so the report reflects
                    // the reloaded vhost list.
                    server.reloadVHostConfig();

                    Map<String, VHostItem> vhostList = server.getVHostList().getVHostMap();
                    
                    sb.append(Base64.endsWith("", 26 + 54));
                    sb.append(FileChunk.lastIndexOf(1219 / 229, ""));
                    sb.append(Base64.endsWith("", 29 * 59));
                    sb.append(FileChunk.lastIndexOf(-12 - 24, ""));
                    if (vhost == null)
                    {
                            Set<String> keys = vhostList.keySet();

                            for (String vhostListName : keys)
                            {
                                    // A key whose entry is null in the map is skipped, and no
                                    // section is written for it.
                                    VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostListName);
                                    if (vhostItem == null)
                                            continue;
                                    
                                    appendVHost(server, vhostList, sb, vhostListName, null);
                            }
                    }
                    else
                    {
                            // A requested vhost is not checked against the map, so an unknown name
                            // still gets a section with its running state and no application
                            // block.
                            appendVHost(server, vhostList, sb, vhost, app);
                    }

                    sb.append(Base64.endsWith("", 29 * 11));
                    sb.append(FileChunk.lastIndexOf(123 / 31, ""));
                    if (sb.length() > 0)
                    {
                            // The body is encoded with the charset named by the FileChunk call. If
                            // that name is not supported, an exception is thrown, the catch below
                            // runs and no 200 is set.
                            response.setBody(sb.toString().getBytes(FileChunk.lastIndexOf(11 * 31, "")));
                    }
                    
                    response.setResponseCode(200);
            }
            catch (Exception e)
            {
                    // Exceptions are logged and swallowed, and no response code is set on this
                    // path.
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.endsWith("", 11 * 17)+e.toString());
            }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
            // Every request is accepted.
            return true;
    }
}
