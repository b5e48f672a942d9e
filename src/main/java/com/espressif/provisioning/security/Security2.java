/*
 * Runs the client side of an SRP-6a handshake carried in protobuf SessionData envelopes, then
 * encrypts and decrypts session traffic with AES-GCM. getNextRequestInSession is called
 * repeatedly. At state 0 it ignores its argument and sends the username and public key A. At state
 * 1 it turns the device's salt and public key into the client proof M1. At state 2 it checks the
 * device proof and derives the AES key and starting counter. From state 3 on, encrypt and decrypt
 * share one key, nonce and counter; any exception in either path sets state to -1 and wipes the
 * key.
 */
package com.espressif.provisioning.security;

import com.espressif.provisioning.srp6a.SRP6ClientSession;
import com.espressif.provisioning.srp6a.SRP6CryptoParams;

import espressif.Constants.Status;
import espressif.Sec2.S2SessionCmd0;
import espressif.Sec2.S2SessionCmd1;
import espressif.Sec2.Sec2Payload;
import espressif.Session.SessionData;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.espressif.provisioning.srp6a.BigIntegerUtils.bigIntegerToBytes;
import static com.espressif.provisioning.srp6a.BigIntegerUtils.fixedBytes;
import static com.google.protobuf.ByteString.copyFrom;
import static espressif.Sec2.Sec2MsgType.S2Session_Command0;
import static espressif.Sec2.Sec2MsgType.S2Session_Command1;
import static espressif.Sec2.Sec2MsgType.S2Session_Response0;
import static espressif.Sec2.Sec2MsgType.S2Session_Response1;
import static espressif.Session.SecSchemeVersion.SecScheme2;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.copyOf;

public class Security2 implements Security
{
    private final String username;
    private final SRP6ClientSession client;
    /**
     * Handshake step: 0 before the first request, 1 awaiting the salt, 2 awaiting the device
     * proof, 3 ready for encryption, -1 after any failure.
     */
    private int state = 0;
    private byte[] proof;
    private byte[] nonce;
    private byte[] key;
    /**
     * Low 32 bits of the GCM IV, read from the last four nonce bytes and incremented after every
     * encrypt or decrypt call.
     */
    private long counter;

    public Security2( String username, String password, int patch )
    {
        // Only patch 1 is accepted; the two-argument constructor passes it.
        if( patch != 1 )
            throw new SecurityException( "Security 2 patch 1 required" );
        this.username = username;
        client = new SRP6ClientSession();
        client.step1( username, password );
    }

    public Security2( String username, String password )
    {
        this( username, password, 1 );
    }

    private static SessionData envelope( Sec2Payload content )
    {
        return SessionData.newBuilder()
                .setSecVer( SecScheme2 )
                .setSec2( content )
                .build();
    }

    @Override
    public byte[] getNextRequestInSession( byte[] response )
    {
        try
        {
            if( state == 0 )
            {
                // A 3072-bit group with SHA-512; the same parameters are passed again when
                // computing M1.
                BigInteger A = client.getClientPublicKey( SRP6CryptoParams.getInstance( 3072, "SHA-512" ) );
                S2SessionCmd0 cmd0 = S2SessionCmd0.newBuilder()
                        .setClientUsername( copyFrom( username, UTF_8 ) )
                        .setClientPubkey( copyFrom( bigIntegerToBytes( A ) ) )
                        .build();

                state = 1;
                return envelope( Sec2Payload.newBuilder()
                        .setMsg( S2Session_Command0 )
                        .setSc0( cmd0 )
                        .build() ).toByteArray();
            }

            // Every step after the first needs the device's reply; a null here goes through the
            // catch and fails the session.
            if( response == null )
                throw new SecurityException( "Missing handshake" );

            SessionData resp = SessionData.parseFrom( response );
            if( resp.getSecVer() != SecScheme2 || !resp.hasSec2() )
                throw new SecurityException( "Security mismatch" );

            Sec2Payload content = resp.getSec2();
            switch( state )
            {
                case 1:
                    if( !content.hasSr0() || content.getMsg() != S2Session_Response0 || content.getSr0().getStatus() != Status.Success )
                        throw new SecurityException( "Invalid challenge" );

                    byte[] salt = content.getSr0().getDeviceSalt().toByteArray();
                    byte[] pubkey = content.getSr0().getDevicePubkey().toByteArray();

                    // The salt must be exactly 16 bytes and the public key 1 to 384 bytes, 384
                    // being the byte length of a 3072-bit value.
                    if( salt.length != 16 || pubkey.length < 1 || pubkey.length > 384 )
                        throw new SecurityException( "Invalid challenge size" );

                    // The salt is passed both as an unsigned number and as raw bytes; M1 is padded
                    // to 64 bytes, the SHA-512 digest length.
                    proof = fixedBytes( client.step2_for_client_evidence( SRP6CryptoParams.getInstance( 3072, "SHA-512" ), new BigInteger( 1, salt ), new BigInteger( 1, pubkey ), salt ).M1, 64 );
                    state = 2;
                    return envelope( Sec2Payload.newBuilder()
                            .setMsg( S2Session_Command1 )
                            .setSc1( S2SessionCmd1.newBuilder()
                                    .setClientProof( copyFrom( proof ) )
                                    .build() )
                            .build() ).toByteArray();

                case 2:
                    if( !content.hasSr1() || content.getMsg() != S2Session_Response1 || content.getSr1().getStatus() != Status.Success )
                        throw new SecurityException( "Invalid device proof" );

                    byte[] deviceProof = content.getSr1().getDeviceProof().toByteArray();
                    nonce = content.getSr1().getDeviceNonce().toByteArray();

                    if( deviceProof.length != 64 || nonce.length != 12 )
                        throw new SecurityException( "Invalid proof size" );

                    client.step3( new BigInteger( 1, deviceProof ) );
                    // The session key is the first 32 bytes of the 64-byte padded shared key K,
                    // giving AES-256.
                    key = copyOf( fixedBytes( client.K, 64 ), 32 );
                    // Reads nonce bytes 8..11 as a big-endian unsigned number, so 00 00 00 01
                    // yields counter 1; any other starting value is rejected.
                    counter = ((long)( nonce[8] & 0xFF ) << 24) | ((long)( nonce[ 9] & 0xFF) << 16) | ((long)( nonce[10] & 0xFF) << 8) | (nonce[11] & 0xFF);
                    if( counter != 1 )
                        throw new SecurityException( "Invalid initial counter" );

                    state = 3;
                    // A null request tells the caller the handshake is complete.
                    return null;

                default:
                    throw new SecurityException( "Unexpected handshake state" );
            }
        }
        catch( Exception e )
        {
            // Any failure, including protobuf parse errors and the SecurityExceptions thrown
            // above, ends the session, since state -1 hits the default case.
            fail();
            throw new SecurityException( "Session authentication failed", e );
        }
    }

    private void fail()
    {
        // A negative state makes crypt reject every later call as well.
        state = -1;
        if( key != null )
            Arrays.fill( key, (byte)0 );
        key = null;
    }

    private byte[] crypt( int mode, byte[] input )
    {
        try
        {
            // The counter stops below 0xFFFFFFFF so the four-byte field never wraps and repeats an
            // IV; decrypt input shorter than 16 bytes cannot hold the 128-bit tag.
            if( state != 3 || key == null || counter >= 0xFFFFFFFFL || input == null || mode == Cipher.DECRYPT_MODE && input.length < 16 )
                throw new SecurityException( "Invalid encrypted session" );

            byte[] iv = copyOf( nonce, 12 );
            // Overwrites bytes 8..11 with the counter in big-endian order: counter 5 gives
            // iv[11]=5 and iv[8..10]=0.
            for( int i = 0; i < 4; i++ )
                iv[11 - i] = (byte)(counter >>> (i * 8));
            // Because encrypt and decrypt share this counter, each IV depends on the total number
            // of earlier calls of either kind.
            counter++;

            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( mode, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( 128, iv ) );
            // On decrypt, doFinal checks the tag and throws on a mismatch, which fails the
            // session.
            return cipher.doFinal( input );
        }
        catch( Exception e )
        {
            fail();
            throw new SecurityException( "Encrypted message rejected", e );
        }
    }

    @Override
    public byte[] encrypt( byte[] plain )
    {
        return crypt( Cipher.ENCRYPT_MODE, plain );
    }

    @Override
    public byte[] decrypt( byte[] encrypted )
    {
        return crypt( Cipher.DECRYPT_MODE, encrypted );
    }
}
