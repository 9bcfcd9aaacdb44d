/*
 * Checks the RTMP handshake crypto with plain JUnit assertions. An RC4 helper and a TEA block are
 * compared with fixed vectors. The digest handshake is built from stored client blocks and from
 * random ones. The encrypted handshake is then driven as a client would drive it, with a fresh
 * Diffie-Hellman key pair placed in C1. The client side of that exchange is rebuilt here from
 * BigInteger, HmacSHA256 and RC4, so the server's encrypt handlers must produce and accept exactly
 * the same keystream; dhOffset, keyBytes and hmac serve only that test.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The RTMP handshake blocks, the RTMPE key exchange and the ciphers (RC4, TEA) under them.
 */
public class RequestCryptoTest
{
	/** Oakley group 2 (RFC 2409), the group of the RTMPE key exchange */
	private static final BigInteger PRIME = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

	@Test
	public void rc4MatchesKnownVectors()
	{
		// rc4 runs the whole text through one new cipher, so each vector checks the keystream from
		// its very first byte.
		assertArrayEquals(BufferUtils.decodeHexString("BBF316E8D940AF0AD3"), rc4("Key", "Plaintext"));
		assertArrayEquals(BufferUtils.decodeHexString("459448701A190F4FA514250A38D4"), rc4("Secret", "Attack at dawn"));
	}

	@Test
	public void teaDecryptsKnownVector()
	{
		// all-zero key and block: cipher text 41ea3a0a 94baa940
		int[] block = { 0x41ea3a0a, 0x94baa940 };
		// decryptBlock works in place on the two ints; the assertion below reads the same array it
		// was given.
		new TEA(new byte[16]).decryptBlock(block);
		assertArrayEquals(new int[] { 0, 0 }, block);
		// the hex form (as LiveMediaStreamReceiver passes it): zero padding is cut off, bad hex gives null
		assertEquals("", TEA.decrypt("41ea3a0a94baa940", ""));
		assertEquals(null, TEA.decrypt("41ea3a0a94baa9", ""));
	}

	@Test
	public void digestHandshakeIsFoundAndAnswered()
	{
		// One version byte (C0) followed by the 1536 byte C1 block, which is why the handshake
		// methods below are given offset 1.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
		// A non-negative result is the position of the digest found in C1; -1, as asserted for
		// random bytes below, means no digest was found.
		int digestPos = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertTrue(digestPos >= 12);
		// The last argument false asks for the unencrypted answer; the RTMPE test passes true
		// together with a Client.
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, digestPos, false);
		assertFalse(Arrays.equals(s2, RequestConnectHandshake.clientHandshakeRTMPFLASH10));

		// a block without digest (old clients) is echoed
		byte[] plain = new byte[1537];
		new SecureRandom().nextBytes(plain);
		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(plain, 1));
		// With digest position -1 the answer is the 1536 bytes after the version byte, unchanged.
		assertArrayEquals(Arrays.copyOfRange(plain, 1, 1537), RequestConnectHandshake.generateServerHandshake(plain, 1, -1, false));

		// the outgoing side finds the digest of the server block (S1) and echoes a block without one
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0);
		assertFalse(Arrays.equals(c2, RequestConnectHandshake.clientHandshakeRTMPFMS3));
		// The random block is reused here as a server block, again starting at offset 1.
		assertArrayEquals(Arrays.copyOfRange(plain, 1, 1537), RequestConnectHandshake.generateClientHandshake(plain, 1));
	}

	@Test
	public void encryptedHandshakeAgreesOnRc4KeysWithTheClient() throws Exception
	{
		SecureRandom random = new SecureRandom();
		BigInteger clientPrivate = new BigInteger(1024, random);
		// The public value 2^x mod PRIME, right-aligned into exactly 128 bytes by keyBytes.
		byte[] clientPublic = keyBytes(BigInteger.valueOf(2).modPow(clientPrivate, PRIME));
		byte[] c0c1 = new byte[1537];
		random.nextBytes(c0c1);
		// Version byte 6 is the one RTMPE clients send; the random rest of C1 decides through its
		// last four bytes where dhOffset puts the public key.
		c0c1[0] = 6;
		// The copy never touches the four bytes dhOffset reads: the key starts at most at 772 +
		// 631 = 1403 and ends by byte 1530, before byte 1532.
		System.arraycopy(clientPublic, 0, c0c1, 1 + dhOffset(c0c1, 1), 128);

		Client client = new Client(VHostSingleton.getInstance("crypto", true), 1);
		// The digest position is given directly as 12. The server computes the shared secret from
		// the client's key and installs the client's in and out encrypt handlers, asserted next.
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, 12, true);
		assertNotNull(client.getRTMPEncryptHandlerIn());
		assertNotNull(client.getRTMPEncryptHandlerOut());

		// S1 has no version byte, so offset 0; the server's key sits where the same scheme,
		// applied to S1's own last four bytes, points.
		byte[] serverPublic = Arrays.copyOfRange(s1, dhOffset(s1, 0), dhOffset(s1, 0) + 128);
		// serverPublic^clientPrivate mod PRIME, padded to 128 bytes, which must equal what the
		// server derived from clientPublic.
		byte[] secret = keyBytes(new BigInteger(1, serverPublic).modPow(clientPrivate, PRIME));
		RC4 clientIn = new RC4();
		// The client's receive key is the first 16 bytes of HMAC-SHA256(secret, clientPublic); its
		// send key uses serverPublic, so each direction mirrors one of the server's handlers.
		clientIn.setKey(hmac(secret, clientPublic), 0, 16);
		// Discards the first 1536 keystream bytes; the assertions below hold only if the server's
		// handlers start at that same keystream position.
		clientIn.skip(1536);
		RC4 clientOut = new RC4();
		clientOut.setKey(hmac(secret, serverPublic), 0, 16);
		clientOut.skip(1536);

		byte[] message = "server to client".getBytes("UTF-8");
		byte[] data = message.clone();
		client.getRTMPEncryptHandlerOut().encrypt(data, 0, data.length);
		assertFalse(Arrays.equals(message, data));
		// RC4 encryption and decryption are the same XOR, so running clientIn over the server's
		// output restores the message.
		clientIn.encrypt(data, 0, data.length);
		assertArrayEquals(message, data);

		// Reverse direction: data holds the plain message again, the client encrypts it and the
		// server's in handler must give it back.
		clientOut.encrypt(data, 0, data.length);
		client.getRTMPEncryptHandlerIn().encrypt(data, 0, data.length);
		assertArrayEquals(message, data);
	}

	/** Position of the public key in a scheme 0 block: after byte 772, offset by the sum of its last four bytes */
	private static int dhOffset(byte[] block, int offset)
	{
		int sum = 0;
		for (int i = 1532; i < 1536; i++)
			sum += block[offset + i] & 0xFF;
		// The four bytes sum to 0..1020, the modulo brings that to 0..631, so the key starts
		// between 772 and 1403; bytes 1, 2, 3, 4 give 10 and offset 782.
		return sum % 632 + 772;
	}

	private static byte[] keyBytes(BigInteger value)
	{
		// toByteArray may add a leading sign byte (129 bytes) or be shorter when high bytes are
		// zero; the copy keeps the last up to 128 bytes right-aligned and zero-fills the front.
		byte[] bytes = value.toByteArray();
		byte[] ret = new byte[128];
		int len = Math.min(128, bytes.length);
		System.arraycopy(bytes, bytes.length - len, ret, 128 - len, len);
		return ret;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static byte[] rc4(String key, String text)
	{
		RC4 rc4 = new RC4();
		// key.length() is used as the byte count, which matches getBytes() only for single-byte
		// characters such as the ASCII keys used here.
		rc4.setKey(key.getBytes(), 0, key.length());
		byte[] data = text.getBytes();
		rc4.encrypt(data, 0, data.length);
		return data;
	}
}
