// Stand-in for the ESP provisioning library's SRP6ClientEvidenceContext: the values M1 is hashed from.
package com.espressif.provisioning.srp6a;

import java.math.BigInteger;

public class SRP6ClientEvidenceContext {

	public final String userID;
	public final BigInteger s;
	public final BigInteger A;
	public final BigInteger B;
	public final BigInteger K;

	public SRP6ClientEvidenceContext(String userID, BigInteger s, BigInteger A, BigInteger B, BigInteger K) {
		this.userID = userID;
		this.s = s;
		this.A = A;
		this.B = B;
		this.K = K;
	}
}
