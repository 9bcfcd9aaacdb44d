/*
 * Rebuilds one encryption-info object from the bytes of a single entry written by
 * DvrEncryptionInfoHolder. The byte-array overload wraps the bytes in a ByteBuffer and delegates
 * to the ByteBuffer overload. The second byte picks the format: 1 yields a CupertinoEncInfo built
 * from three length-prefixed fields, and 2 yields a PlayReadyKeyInfo built from two ints and five
 * length-prefixed fields. Any other value returns null, and a read failure also returns null after
 * logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
    private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

    public static IDvrEncryptionInfo deserialize(byte[] buf)
    {
        return deserialize(ByteBuffer.wrap(buf));
    }

    /**
     * Each variable field is a 2-byte signed length followed by that many bytes. A length of 0 or
     * less leaves the field null and consumes nothing more. Reading past the end throws
     * BufferUnderflowException, which the catch below handles.
     */
    public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
    {

        try
        {
            // The first byte must be consumed so that the next get reads the format selector.
            buf.get(); // skip reserved don't need for this

            int reserve = buf.get();
            switch (reserve)
            {
                case 1:

                {
                    String keyID = null;
                    String actionID = null;
                    byte[] key = null;
                    short klen = buf.getShort();
                    if (klen > 0)
                    {
                        byte kid[] = new byte[klen];
                        buf.get(kid, 0, klen);
                        // The bytes become a String in the platform default charset.
                        keyID = new String(kid);
                    }
                    klen = buf.getShort();
                    if (klen > 0)
                    {
                        byte ka[] = new byte[klen];
                        buf.get(ka, 0, klen);
                        actionID = new String(ka);
                    }

                    klen = buf.getShort();
                    if (klen > 0)
                    {
                        key = new byte[klen];
                        buf.get(key, 0, klen);
                    }

                    // The constructor takes key id, key, then action id, which differs from the
                    // order the fields are read.
                    return new CupertinoEncInfo(keyID, key, actionID);
                }

                case 2:

                    // Two 4-byte ints come before the five variable fields.
                    int algorithmId = buf.getInt();   // DWORD
                    int ivLen = buf.getInt();        // DWORD

                    byte[] keyId = null;
                    short kLen = buf.getShort();
                    if (kLen > 0)
                    {
                        keyId = new byte[kLen];
                        buf.get(keyId, 0, kLen);
                    }

                    byte[] seed = null;
                    kLen = buf.getShort();
                    if (kLen > 0)
                    {
                        seed = new byte[kLen];
                        buf.get(seed, 0, kLen);
                    }

                    byte[] contentKey = null;
                    kLen = buf.getShort();
                    if (kLen > 0)
                    {
                        contentKey = new byte[kLen];
                        buf.get(contentKey, 0, kLen);
                    }

                    byte[] checksum = null;
                    kLen = buf.getShort();
                    if (kLen > 0)
                    {
                        checksum = new byte[kLen];
                        buf.get(checksum, 0, kLen);
                    }

                    String licenseURL = null;
                    kLen = buf.getShort();
                    if (kLen > 0)
                    {
                        byte la[] = new byte[kLen];
                        buf.get(la, 0, kLen);
                        licenseURL = new String(la);
                    }

                    // Fields that had length 0 stay null on the key info.
                    PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

                    keyInfo.setAlgorithmId(algorithmId);
                    keyInfo.setIvLen(ivLen);
                    keyInfo.setKeyId(keyId);
                    keyInfo.setSeed(seed);
                    keyInfo.setContentKey(contentKey);
                    keyInfo.setChecksum(checksum);
                    keyInfo.setLicenseURL(licenseURL);

                    return keyInfo;
            }

        }
        catch (Exception e)
        {
            // Corrupt input returns null, just as an unknown selector does, so callers cannot tell
            // the two apart.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 45 - 9) + e.toString());
            e.printStackTrace();
        }

        return null;
    }
}
