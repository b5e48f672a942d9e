// Stand-in for the ESP provisioning library's SRP6ClientSession: the client steps of SRP-6a as
// Security2 calls them. The Arctic Link stand-in computes the same values on the device side.
package com.espressif.provisioning.srp6a;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import static com.espressif.provisioning.srp6a.BigIntegerUtils.bigIntegerToBytes;
import static com.espressif.provisioning.srp6a.BigIntegerUtils.fixedBytes;

/**
 * k = H(N | PAD(g)), x = H(salt | H(I ":" P)), u = H(PAD(A) | PAD(B)),
 * S = (B - k g^x)^(a + u x), K = H(PAD(S)), M1 from ClientSRP6Routines, M2 = H(A | M1 | K)
 * with M1 and K as 64 bytes. PAD is the 384-byte width of N.
 */
public class SRP6ClientSession {

	private String userID;
	private String password;
	private BigInteger a;
	private BigInteger A;
	private SRP6CryptoParams params;
	/** Set by step2_for_client_evidence, which returns this session as the value that carries it. */
	public BigInteger M1;
	public BigInteger K;

	public void step1(String userID, String password) {
		this.userID = userID;
		this.password = password;
	}

	public BigInteger getClientPublicKey(SRP6CryptoParams params) {
		this.params = params;
		a = new BigInteger(256, new SecureRandom());
		A = params.g.modPow(a, params.N);
		return A;
	}

	public SRP6ClientSession step2_for_client_evidence(SRP6CryptoParams params, BigInteger s, BigInteger B, byte[] salt) throws Exception {
		BigInteger N = params.N;
		if (B.mod(N).signum() == 0)
			throw new SecurityException("Bad device public key");
		BigInteger u = hash(params, fixedBytes(A, 384), fixedBytes(B, 384));
		if (u.signum() == 0)
			throw new SecurityException("Bad scrambler");
		BigInteger k = hash(params, bigIntegerToBytes(N), fixedBytes(params.g, 384));
		BigInteger x = hash(params, salt, fixedBytes(hash(params, (userID + ":" + password).getBytes(StandardCharsets.UTF_8)), 64));
		BigInteger S = B.subtract(k.multiply(params.g.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);
		K = hash(params, fixedBytes(S, 384));
		M1 = new ClientSRP6Routines(MessageDigest.getInstance(params.H))
				.computeClientEvidence(params, new SRP6ClientEvidenceContext(userID, s, A, B, K));
		return this;
	}

	/** Checks the device's proof M2; a mismatch means the device does not know the verifier. */
	public void step3(BigInteger M2) throws Exception {
		if (!hash(params, bigIntegerToBytes(A), fixedBytes(M1, 64), fixedBytes(K, 64)).equals(M2))
			throw new SecurityException("Bad device proof");
	}

	private static BigInteger hash(SRP6CryptoParams params, byte[]... parts) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(params.H);
		for (byte[] part : parts)
			digest.update(part);
		return new BigInteger(1, digest.digest());
	}
}
