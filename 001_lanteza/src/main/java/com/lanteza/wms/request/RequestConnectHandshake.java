/*
 * Builds, signs and checks 1536-byte handshake blocks. A block's 32-byte digest sits at a position
 * computed from four of its own bytes under one of two layouts, schemes 0 and 1, and is an
 * HMAC-SHA256 of the other 1504 bytes; findDigest recognizes a signed block by trying both
 * layouts. An answer to a signed block is keyed from that block's digest and carries its own
 * signature in its last 32 bytes. The encrypted server block also carries a Diffie-Hellman public
 * key and installs RC4 ciphers on the Client. All members are static, and only the shared
 * SecureRandom holds state.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake: digest (HMAC-SHA256) signed handshake blocks and, for RTMPE,
 * the Diffie-Hellman key exchange that keys the RC4 ciphers of the connection.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	/**
	 * toKeyBytes always writes public keys and the shared secret as exactly this many bytes.
	 */
	public static final int DH_KEY_SIZE = 128;

	/** Server key: the first 36 bytes sign server blocks, all 68 key the answer to a client block */
	private static final byte[] SERVER_KEY = {
		(byte) 0x47, (byte) 0x65, (byte) 0x6E, (byte) 0x75, (byte) 0x69, (byte) 0x6E, (byte) 0x65, (byte) 0x20, (byte) 0x41, (byte) 0x64, (byte) 0x6F, (byte) 0x62,
		(byte) 0x65, (byte) 0x20, (byte) 0x46, (byte) 0x6C, (byte) 0x61, (byte) 0x73, (byte) 0x68, (byte) 0x20, (byte) 0x4D, (byte) 0x65, (byte) 0x64, (byte) 0x69,
		(byte) 0x61, (byte) 0x20, (byte) 0x53, (byte) 0x65, (byte) 0x72, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x20, (byte) 0x30, (byte) 0x30, (byte) 0x31,
		(byte) 0xF0, (byte) 0xEE, (byte) 0xC2, (byte) 0x4A, (byte) 0x80, (byte) 0x68, (byte) 0xBE, (byte) 0xE8, (byte) 0x2E, (byte) 0x00, (byte) 0xD0, (byte) 0xD1,
		(byte) 0x02, (byte) 0x9E, (byte) 0x7E, (byte) 0x57, (byte) 0x6E, (byte) 0xEC, (byte) 0x5D, (byte) 0x2D, (byte) 0x29, (byte) 0x80, (byte) 0x6F, (byte) 0xAB,
		(byte) 0x93, (byte) 0xB8, (byte) 0xE6, (byte) 0x36, (byte) 0xCF, (byte) 0xEB, (byte) 0x31, (byte) 0xAE
	};

	/** Client key: the first 30 bytes sign client blocks, all 62 key the answer to a server block */
	private static final byte[] CLIENT_KEY = {
		(byte) 0x47, (byte) 0x65, (byte) 0x6E, (byte) 0x75, (byte) 0x69, (byte) 0x6E, (byte) 0x65, (byte) 0x20, (byte) 0x41, (byte) 0x64, (byte) 0x6F, (byte) 0x62,
		(byte) 0x65, (byte) 0x20, (byte) 0x46, (byte) 0x6C, (byte) 0x61, (byte) 0x73, (byte) 0x68, (byte) 0x20, (byte) 0x50, (byte) 0x6C, (byte) 0x61, (byte) 0x79,
		(byte) 0x65, (byte) 0x72, (byte) 0x20, (byte) 0x30, (byte) 0x30, (byte) 0x31, (byte) 0xF0, (byte) 0xEE, (byte) 0xC2, (byte) 0x4A, (byte) 0x80, (byte) 0x68,
		(byte) 0xBE, (byte) 0xE8, (byte) 0x2E, (byte) 0x00, (byte) 0xD0, (byte) 0xD1, (byte) 0x02, (byte) 0x9E, (byte) 0x7E, (byte) 0x57, (byte) 0x6E, (byte) 0xEC,
		(byte) 0x5D, (byte) 0x2D, (byte) 0x29, (byte) 0x80, (byte) 0x6F, (byte) 0xAB, (byte) 0x93, (byte) 0xB8, (byte) 0xE6, (byte) 0x36, (byte) 0xCF, (byte) 0xEB,
		(byte) 0x31, (byte) 0xAE
	};

	/**
	 * Modulus of the key exchange; with generator 2, every public key and the secret are reduced
	 * by it.
	 */
	private static final BigInteger DH_PRIME = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

	/**
	 * One generator shared by all threads; it fills blocks and draws private keys.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** Server block (S1) for unencrypted connections, signed with the server key */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(new byte[] { 3, 5, 1, 1 }, SERVER_KEY, 36);

	/** Client block (C1) sent by outgoing connections, signed with the client key */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(new byte[] { 10, 0, 32, 18 }, CLIENT_KEY, 30);

	/**
	 * The two static blocks are made once, at class load, so every connection sends the same
	 * bytes. Layout: four zero bytes, four version bytes, a random rest, then the digest written
	 * by scheme 0.
	 */
	private static byte[] createBlock(byte[] version, byte[] key, int keyLen)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		block[0] = 0;
		block[1] = 0;
		block[2] = 0;
		block[3] = 0;
		System.arraycopy(version, 0, block, 4, 4);
		signBlock(block, 0, key, keyLen);
		return block;
	}

	/** Position of the digest in a block: scheme 0 after byte 8, scheme 1 after byte 772 */
	private static int digestOffset(byte[] data, int offset, int scheme)
	{
		int base = scheme == 0 ? 8 : 772;
		// Bytes 8 to 11 of 1, 2, 3, 4 sum to 10, giving 10 % 728 + 12 = 22. Scheme 0 places the
		// digest in bytes 12 to 771 and scheme 1 in 776 to 1535, so a position of 776 or more can
		// only be scheme 1.
		int sum = (data[offset + base] & 0xFF) + (data[offset + base + 1] & 0xFF) + (data[offset + base + 2] & 0xFF) + (data[offset + base + 3] & 0xFF);
		return (sum % 728) + base + 4;
	}

	/** Position of the Diffie-Hellman public key in a block, in the half the digest is not in */
	private static int dhOffset(byte[] data, int offset, int scheme)
	{
		if (scheme == 0)
		{
			// Scheme 0 keys lie in 772 to 1531, before the offset bytes at the end; scheme 1 keys
			// lie in 8 to 767, before the offset bytes at 768. Neither range overlaps the digest
			// or the digest's own offset bytes.
			int sum = (data[offset + 1532] & 0xFF) + (data[offset + 1533] & 0xFF) + (data[offset + 1534] & 0xFF) + (data[offset + 1535] & 0xFF);
			return (sum % 632) + 772;
		}
		int sum = (data[offset + 768] & 0xFF) + (data[offset + 769] & 0xFF) + (data[offset + 770] & 0xFF) + (data[offset + 771] & 0xFF);
		return (sum % 632) + 8;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			// Errors are logged, not thrown, and a 32-byte array is returned in place of the
			// digest.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
			return new byte[DIGEST_SIZE];
		}
	}

	/** Digest of a block without its own digest bytes */
	private static byte[] blockDigest(byte[] data, int offset, int digestPos, byte[] key, int keyLen)
	{
		// The message is the 1504 bytes around the digest: the digestPos bytes before it and all
		// bytes after it.
		byte[] msg = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, offset, msg, 0, digestPos);
		System.arraycopy(data, offset + digestPos + DIGEST_SIZE, msg, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	private static void signBlock(byte[] block, int scheme, byte[] key, int keyLen)
	{
		int pos = digestOffset(block, 0, scheme);
		byte[] digest = blockDigest(block, 0, pos, key, keyLen);
		System.arraycopy(digest, 0, block, pos, DIGEST_SIZE);
	}

	/** @return the position of a valid digest in the block, or -1 */
	private static int findDigest(byte[] data, int offset, byte[] key, int keyLen)
	{
		if (data.length < offset + HANDSHAKE_SIZE)
			return -1;
		// Scheme 1 is tried first, and the first layout whose stored bytes equal the computed
		// digest wins; a block shorter than 1536 bytes from offset is rejected.
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			int pos = digestOffset(data, offset, scheme);
			byte[] digest = blockDigest(data, offset, pos, key, keyLen);
			boolean match = true;
			for (int i = 0; i < DIGEST_SIZE && match; i++)
				match = digest[i] == data[offset + pos + i];
			if (match)
				return pos;
		}
		return -1;
	}

	/**
	 * @return the position of the digest in the client block (C1) at offset, or -1 if it carries no valid digest
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		return findDigest(data, offset, CLIENT_KEY, 30);
	}

	/** Handshake type answered to the one the client asked for: 6 (RTMPE) or 3 (plain) */
	public static byte getServerHandshakeType(byte clientType)
	{
		// Any type other than 6 is answered as 3.
		return clientType == 6 ? (byte) 6 : (byte) 3;
	}

	/**
	 * The answer to the client block (S2): random bytes signed with a key derived from the client digest;
	 * a copy of the client block if it carries no digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int clientDigestPos, boolean encrypted)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// Without a client digest, the client block is echoed back unchanged.
		if (clientDigestPos < 0)
		{
			System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
			return block;
		}
		random.nextBytes(block);
		byte[] tempKey = hmac(SERVER_KEY, SERVER_KEY.length, data, offset + clientDigestPos, DIGEST_SIZE);
		// The signature covers bytes 0 to 1503 and fills the last 32.
		byte[] signature = hmac(tempKey, tempKey.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/**
	 * The server block (S1) for an encrypted connection: carries the server's Diffie-Hellman public key
	 * and sets the client's RC4 ciphers (in and out) from the shared secret.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientDigestPos, boolean encrypted)
	{
		// Follows the client's layout, since a digest at 776 or later can only be scheme 1; a
		// client without a digest (-1) gets scheme 0.
		int scheme = clientDigestPos >= 776 ? 1 : 0;
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		block[0] = 0;
		block[1] = 0;
		block[2] = 0;
		block[3] = 0;
		block[4] = 3;
		block[5] = 5;
		block[6] = 1;
		block[7] = 1;

		// Keys are exchanged only when encryption is asked for and the client block is signed;
		// otherwise the block is only signed.
		if (encrypted && clientDigestPos >= 0)
		{
			// 1024 random bits; the public key goes in at the offset that this block's own random
			// bytes select.
			BigInteger privateKey = new BigInteger(1024, random);
			byte[] serverPublic = toKeyBytes(DH_GENERATOR.modPow(privateKey, DH_PRIME));
			System.arraycopy(serverPublic, 0, block, dhOffset(block, 0, scheme), DH_KEY_SIZE);

			byte[] clientPublic = new byte[DH_KEY_SIZE];
			// The client's key is read at the same scheme's offset within the client block.
			System.arraycopy(data, offset + dhOffset(data, offset, scheme), clientPublic, 0, DH_KEY_SIZE);
			byte[] secret = toKeyBytes(new BigInteger(1, clientPublic).modPow(privateKey, DH_PRIME));

			RC4 rc4Out = new RC4();
			// Each cipher is keyed with the first 16 bytes of an HMAC under the shared secret:
			// outgoing from the client's public key, incoming from the server's.
			rc4Out.setKey(hmac(secret, secret.length, clientPublic, 0, DH_KEY_SIZE), 0, 16);
			RC4 rc4In = new RC4();
			rc4In.setKey(hmac(secret, secret.length, serverPublic, 0, DH_KEY_SIZE), 0, 16);
			// both sides run the key streams past the second handshake block
			rc4Out.skip(HANDSHAKE_SIZE);
			rc4In.skip(HANDSHAKE_SIZE);
			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}

		// Signing comes last, so the digest also covers the public key written above.
		signBlock(block, scheme, SERVER_KEY, 36);
		return block;
	}

	/**
	 * The answer of an outgoing connection to the server block (S1) at offset (C2):
	 * signed with a key derived from the server digest, or a copy of the server block if it has none.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		int serverDigestPos = findDigest(data, offset, SERVER_KEY, 36);
		if (serverDigestPos < 0)
		{
			System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
			return block;
		}
		random.nextBytes(block);
		byte[] tempKey = hmac(CLIENT_KEY, CLIENT_KEY.length, data, offset + serverDigestPos, DIGEST_SIZE);
		// Signed the same way as the server's answer: an HMAC over bytes 0 to 1503, stored in the
		// last 32.
		byte[] signature = hmac(tempKey, tempKey.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/** A Diffie-Hellman value as exactly 128 big-endian bytes */
	private static byte[] toKeyBytes(BigInteger value)
	{
		// toByteArray may add a leading sign byte, giving 129 bytes, of which the last 128 are
		// kept; a shorter value, such as 127 bytes, gets leading zeros.
		byte[] bytes = value.toByteArray();
		byte[] ret = new byte[DH_KEY_SIZE];
		if (bytes.length >= DH_KEY_SIZE)
			System.arraycopy(bytes, bytes.length - DH_KEY_SIZE, ret, 0, DH_KEY_SIZE);
		else
			System.arraycopy(bytes, 0, ret, DH_KEY_SIZE - bytes.length, bytes.length);
		return ret;
	}
}
