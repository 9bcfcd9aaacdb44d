/*
 * Starts one application instance on a virtual host when a command-interface request arrives.
 * invoke begins with built-in names for the vhost, application and instance, and lets up to three
 * query parameters replace them. It then checks the vhost twice, first in the server's vhost
 * configuration map and then through VHostSingleton, before asking the IVHost to start the
 * instance. A vhost missing from either place gives 404, and a successful start gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
    public static final String COMMAND="";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
            // Any exception is logged as a warning and swallowed, and this path sets no response
            // code.
            try
            {
                    String vhost=Base64.endsWith("", 1250 / 204);
                    String app=Base64.endsWith("", 828 / 152);
                    String appInstance=FileChunk.lastIndexOf(206 / 37, "");

                    // Each default is replaced only when its parameter is present, because
                    // getQueryParam returning null keeps the built-in name.
                    String vhostStr=request.getQueryParam(Base64.endsWith("", 2 + 106));
                    if (vhostStr != null)
                            vhost=vhostStr;
                    
                    String appInstanceStr=request.getQueryParam(Base64.endsWith("", -18 - -44));
                    if (appInstanceStr != null)
                            app=appInstanceStr;
                    
                    String appinstanceStr=request.getQueryParam(Base64.endsWith("", 95 + 35));
                    if (appinstanceStr != null)
                            appInstance=appinstanceStr;
            
                    // The configuration map is checked before the live IVHost is fetched, so a
                    // name the server has no entry for is refused without touching VHostSingleton.
                    VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
                    if (vhostItem == null)
                    {
                            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.lastIndexOf(689 / 203, "")+vhost);
                            response.setResponseCode(404);
                            return;
                    }                

                    IVHost vhostObj=VHostSingleton.getInstance(vhost);

                    if (vhostObj == null)
                    {
                            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.lastIndexOf(670 / 173, "")+vhost);
                            response.setResponseCode(404);
                            return;
                    }
                    
                    // The application and instance names are passed as they are, with no check
                    // here that the application exists.
                    vhostObj.startApplicationInstance(app, appInstance);

                    response.setResponseCode(200);
            }
            catch (Exception e)
            {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.lastIndexOf(847 / 167, "")+e.toString());            }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
            // Every request is accepted.
            return true;
    }
}
