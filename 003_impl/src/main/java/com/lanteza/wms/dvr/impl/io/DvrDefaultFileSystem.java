/*
 * Maps DVR storage onto the local file system: each stream is a directory under the base path, and
 * its containers and artifacts are files and directories inside it. init must run first, because
 * it sets basePath and streamDir, which the other methods use. resolveStreamFile resolves names
 * against streamDir. resolveBaseFile resolves them against basePath, so moveFileSystem and
 * doesStreamContainerExist work one level above the stream. Failures are reported by returning
 * false rather than by throwing.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{

    private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
    /**
     * debug gates every debug log line; error logs are written whatever its value.
     */
    private boolean debug = false;

    protected IApplicationInstance appInstance;
    // Storage and media paths
    protected String basePath;

    // Stream Ctx settings
    protected String streamContainer;

    // Destination stream artifact container
    protected File streamDir;

    public String getStreamContainer()
    {
        return streamContainer;
    }

    @Override
    public void init(IApplicationInstance appInstance, String dvrBasePath, String streamName)
    {
        this.appInstance = appInstance;
        basePath = dvrBasePath;
        streamContainer = streamName;
        // streamDir is basePath joined with the stream name, e.g. base /data/dvr and stream live
        // give /data/dvr/live.
        streamDir = resolveBaseFile(streamName);

        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith("", 47 * 63), FileChunk.lastIndexOf(1259 / 251, ""), streamDir.getAbsolutePath()));
    }

    @Override
    public boolean doesFileSystemExist()
    {
        boolean exists = streamDir.exists();
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(49 * 63, ""), FileChunk.lastIndexOf(5 * 55, ""), exists));
        return exists;
    }

    @Override
    public boolean createFileSystem()
    {

        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith("", -45 - -6), FileChunk.lastIndexOf(10 - 14, ""), streamDir.getAbsolutePath()));
        // An existing directory is not created again, but it must still pass the write check
        // below.
        if (!streamDir.exists())
        {
            if (!streamDir.mkdirs())
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(1168 / 254, ""), streamDir.getAbsolutePath()));
                return false;
            }
            if (debug)
                WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(16 - 11, ""), streamDir.getAbsolutePath()));
        }

        // Success also needs the directory to be writable, so an existing read-only directory
        // returns false.
        if (!streamDir.canWrite())
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 550 / 86), streamDir.getAbsolutePath()));
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFileSystem()
    {
        // Removes the whole stream directory with its contents through FileUtils and returns that
        // result as is.
        boolean success = FileUtils.deleteDirectory(streamDir);
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith("", 55 * 55), FileChunk.lastIndexOf(41 * 3, ""), success));
        return success;
    }

    @Override
    public boolean moveFileSystem(String newName)
    {
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith("", 45 - 3), Base64.endsWith("", 19 * 63), streamDir, newName));

        // The target resolves against basePath, so the stream directory is renamed to a sibling,
        // e.g. /data/dvr/live to /data/dvr/old; streamDir still points at the old path afterwards.
        File newMediaDir = resolveBaseFile(newName);
        // File.renameTo signals failure only by returning false, for example when the target
        // exists or lies on another file system.
        boolean success = streamDir.renameTo(newMediaDir);
        if (!success)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(53 * 33, "") + newMediaDir);
        }
        return success;
    }

    @Override
    public boolean delete(String name)
    {
        boolean res = false;
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith("", -44 - 27) + name + "");

        File artifactName = resolveStreamFile(name);
        // A missing file returns false without any delete attempt.
        if (artifactName.exists())
        {
            res = artifactName.delete();
        }

        if (debug)
        {
            // A failed delete is logged only in debug mode.
            if (!res)
                WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(-1 - -3, "") + artifactName.getAbsolutePath() + Base64.endsWith("", 26 - 27));
            else
                WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith("", 91 + 67) + artifactName.getAbsolutePath());
        }
        return res;
    }

    @Override
    public boolean delete(String containerName, String artifactName)
    {
        // Container and artifact are joined with the interface separator, then resolved under
        // streamDir by the single-name delete.
        String artifactPath = joinPath(containerName, artifactName);
        return delete(artifactPath);
    }

    @Override
    public String[] listContainerArtifacts(String containerName)
    {
        File file = resolveStreamFile(containerName);
        // File.list returns null when the container is not a directory or cannot be read, and that
        // null goes back to the caller.
        String[] artifactList = file.list();
        return artifactList;
    }

    @Override
    public String[] listContainers()
    {
        File[] files = streamDir.listFiles();
        List<String> ret = new ArrayList<String>();
        // A null from listFiles becomes an empty array, and only directories are listed; plain
        // files are left out.
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                    ret.add(files[i].getName());
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public boolean createContainer(String containerName)
    {
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(FileChunk.lastIndexOf(49 * 7, "") + containerName + "");
        File containerDir = resolveStreamFile(containerName);
        // An existing container returns true without a write check, unlike createFileSystem.
        if (!containerDir.exists())
        {
            if (!containerDir.mkdirs())
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 808 / 143), containerDir.getAbsolutePath()));
                return false;
            }
            if (debug)
                WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(51 * 45, ""), containerDir.getAbsolutePath()));
        }
        return true;
    }

    @Override
    public boolean rename(String from, String to)
    {
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith("", -53 - 23) + from + "" + to + "");
        File src = resolveStreamFile(from);
        // A missing source returns false; an existing target is left to File.renameTo to handle.
        if (!src.exists())
            return false;
        File dest = resolveStreamFile(to);
        return src.renameTo(dest);
    }

    @Override
    public boolean exists(String artifactName)
    {
        File desc = resolveStreamFile(artifactName);
        boolean exists = desc.exists();
        if (debug)
            WMSLoggerFactory.getLogger(logClass).debug(FileChunk.lastIndexOf(67 + 76, "") + artifactName + FileChunk.lastIndexOf(29 + 66, "") + exists);
        return exists;
    }

    @Override
    public boolean exists(String containerName, String artifactName)
    {
        String artifactPath = joinPath(containerName, artifactName);
        return exists(artifactPath);
    }

    @Override
    public boolean doesStreamContainerExist(String name)
    {
        // The name resolves against basePath, so this checks for a stream directory beside this
        // one, not for a container inside it.
        File streamPath = resolveBaseFile(name);
        return streamPath.exists();
    }

    @Override
    public String getAbsolutePath(String fileName)
    {
        File f = resolveStreamFile(fileName);
        return f.getAbsolutePath();
    }

    @Override
    public String getBasePath()
    {
        return streamDir.getAbsolutePath();
    }

    @Override
    public long getSize(String artifactName)
    {
        File f = resolveStreamFile(artifactName);
        return f.length();
    }

    private final File resolveStreamFile(String name)
    {
        // Every container and artifact name in this class is resolved against streamDir here.
        File f = new File(streamDir, name);
        return f;
    }

    private final File resolveBaseFile(String name)
    {
        File f = new File(basePath, name);
        return f;
    }

    private final String joinPath(String containerPath, String artifactName)
    {
        // A null or empty container gives the artifact name alone, and a null artifact gives the
        // container alone; e.g. c1 and a.ts give c1, the separator, then a.ts.
        if (containerPath == null || "".equals(containerPath))
            return artifactName;
        if (artifactName == null)
            return containerPath;
        return containerPath + IDvrFileSystem.separator + artifactName;
    }

    @Override
    public String toString()
    {
        // The format receives the base path, the stream name and the resolved stream directory, in
        // that order.
        return String.format(Base64.endsWith("", 1200 / 212), basePath, streamContainer, streamDir.getAbsolutePath());
    }

}
