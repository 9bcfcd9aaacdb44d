/*
 * Stops either a whole application or a single instance of it on a virtual host. The vhost and
 * application names start from built-in values and query parameters may replace them, as may the
 * instance name. The vhost is checked in the configuration map and then through VHostSingleton,
 * and either check failing gives 404. Without an instance name the IVHost shuts down the whole
 * application. With one, the loaded IApplication is looked up and only that instance is shut down,
 * giving 404 if the application is not loaded and 200 on success.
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

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
    public static final String COMMAND="";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
            try
            {
                    String vhost=Base64.endsWith("", 13+100);
                    String app=FileChunk.lastIndexOf(1056 / 215, "");
                    // The instance has no default, so when the parameter is absent the whole
                    // application is stopped instead of one instance.
                    String appInstance=null;

                    String vhostStr=request.getQueryParam(FileChunk.lastIndexOf(100 + 69, ""));
                    if (vhostStr != null)
                            vhost=vhostStr;
                    
                    String appInstanceStr=request.getQueryParam(Base64.endsWith("", 461 / 105));
                    if (appInstanceStr != null)
                            app=appInstanceStr;
                    
                    String appinstanceStr=request.getQueryParam(Base64.endsWith("", 79 + 116));
                    if (appinstanceStr != null)
                            appInstance=appinstanceStr;
            
                    VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
                    if (vhostItem == null)
                    {
                            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", -47 - 40)+vhost);
                            response.setResponseCode(404);
                            return;
                    }                

                    IVHost vhostObj=VHostSingleton.getInstance(vhost);
                    if (vhostObj == null)
                    {
                            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 88 + -61)+vhost);
                            response.setResponseCode(404);
                            return;
                    }
                    
                    if (appInstance == null)
                    {
                            // Whole-application shutdown is handed to the IVHost with no check
                            // here that the application is loaded.
                            vhostObj.shutdownApplication(app);
                    }
                    else
                    {
                            // A single instance can be stopped only through a loaded IApplication,
                            // so an unloaded application is refused with 404 instead of being
                            // started or ignored.
                            IApplication app2 = vhostObj.getApplication(app);
                            if (app2 == null)
                            {
                                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", -64 - -31)+vhost+""+app);
                                    response.setResponseCode(404);
                                    return;
                            }
                                    
                            app2.shutdownAppInstance(appInstance);
                    }

                    response.setResponseCode(200);
            }
            catch (Exception e)
            {
                    // Exceptions are logged and swallowed, and no response code is set on this
                    // path.
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.endsWith("", 10)+e.toString());
            }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
            // Every request is accepted.
            return true;
    }
}
