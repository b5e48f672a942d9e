package com.espressif.provisioning.srp6a;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Client SRP-6a routine for computing the client evidence message (M1).
 */
public class ClientSRP6Routines implements ClientEvidenceRoutine
{
	
	
	/**
	 * digest() resets the digest after each use, so this one instance hashes each part in turn.
	 */
	private MessageDigest digest;
	
	
	ClientSRP6Routines(MessageDigest digest) {
		this.digest = digest;
	}
	
	
	/**
	 * Computes the client evidence message (M1) according to the standard routine:
	 *    M1 = H( H(N) xor H(g) | H(I) | s | A | B | K )
	 *
	 * @param cryptoParams The SRP-6a crypto parameters. Must not be {@code null}.
	 * @param ctx          The SRP-6a client evidence context. Must not be {@code null}.
	 *
	 * @return The client evidence message (M1).
	 */
	@Override
	public BigInteger computeClientEvidence(SRP6CryptoParams cryptoParams, SRP6ClientEvidenceContext ctx) {

		byte[] N_bytes = BigIntegerUtils.bigIntegerToBytes(cryptoParams.N);
		byte[] g_bytes = BigIntegerUtils.bigIntegerToBytes(cryptoParams.g);

		int numPadBytes = N_bytes.length - g_bytes.length;

		digest.update(N_bytes);
		byte[] d1 = digest.digest();

		// g is left-padded with zeros to the length of N before hashing. For example, a one-byte g
		// with a 384-byte N gets 383 leading zeros.
		if (g_bytes.length < N_bytes.length) {
			byte[] tmp = new byte[N_bytes.length];
			System.arraycopy(g_bytes, 0, tmp, numPadBytes, g_bytes.length);
			g_bytes = tmp;
		}

		digest.update(g_bytes);
		byte[] d2 = digest.digest();

		byte[] xor = new byte[d1.length];

		for (int i=0; i<d1.length; i++) {
			xor[i] = (byte)(d1[i] ^ d2[i]);
		}

		digest.update(ctx.userID.getBytes());

		byte[] d3 = digest.digest();

		// Compute M1
		digest.update(xor);
		digest.update(d3);

		// s and K are hashed at fixed widths of 16 and 64 bytes. These are the widths Security2
		// uses for the salt and the session key.
		digest.update(BigIntegerUtils.fixedBytes(ctx.s, 16));
		digest.update(BigIntegerUtils.bigIntegerToBytes(ctx.A));
		digest.update(BigIntegerUtils.bigIntegerToBytes(ctx.B));
		digest.update(BigIntegerUtils.fixedBytes(ctx.K, 64));

		byte[] M1_bytes = digest.digest();

		return BigIntegerUtils.bigIntegerFromBytes(M1_bytes);
	}

}
