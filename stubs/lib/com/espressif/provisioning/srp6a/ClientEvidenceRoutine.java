// Stand-in for the ESP provisioning library's ClientEvidenceRoutine: how the client proof M1 is made.
package com.espressif.provisioning.srp6a;

import java.math.BigInteger;

public interface ClientEvidenceRoutine {

	BigInteger computeClientEvidence(SRP6CryptoParams cryptoParams, SRP6ClientEvidenceContext ctx);
}
