/*
 * Uses only the standard JCA providers to derive, agree and check key material. hkdf stretches
 * input keying material to 1 to 8160 bytes, sharedSecret runs an X25519 agreement, decryptPayload
 * opens an AES-256-GCM frame and verifyEd25519 checks a signature. No state is shared between
 * calls.
 */
package nz.telnevio.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCA-only crypto helpers: HKDF-SHA256, X25519 key agreement, AES-256-GCM decryption and Ed25519
 * verification. The intermediate HKDF key is zeroed after use.
 */
public final class NativeCrypto {
    private NativeCrypto() {}

    /** HKDF-SHA256 extract+expand, returning {@code length} bytes (RFC 5869). */
    public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) {
        // The block counter below is a single byte, so output is capped at 255 SHA-256 blocks of
        // 32 bytes; zero or negative lengths are rejected too.
        if (length < 1 || length > 255 * 32) throw new IllegalArgumentException("bad HKDF length");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A missing salt becomes 32 zero bytes, the SHA-256 output size.
            if (salt == null || salt.length == 0) salt = new byte[32];
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm != null ? ikm : new byte[0]);
            try {
                // doFinal reset the Mac, so it is re-keyed with the extracted key for the expand
                // step.
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                if (info == null) info = new byte[0];
                byte[] out = new byte[length];
                byte[] t = new byte[0];
                int offset = 0;
                int blockNumber = 1;
                // Each round is an HMAC over the previous block, info and the counter byte; for
                // length 42 the first block gives 32 bytes and the second the last 10.
                while (offset < length) {
                    mac.update(t);
                    mac.update(info);
                    mac.update((byte) blockNumber++);
                    t = mac.doFinal();
                    int take = Math.min(t.length, length - offset);
                    System.arraycopy(t, 0, out, offset, take);
                    offset += take;
                }
                return out;
            } finally {
                // Runs even if an exception escapes, so the extracted key does not outlive the
                // call; the returned bytes are left to the caller.
                java.util.Arrays.fill(prk, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HKDF failed", e);
        }
    }

    /** X25519 shared secret given our private key and the peer's X.509-encoded public key. */
    public static byte[] sharedSecret(PrivateKey myPrivate, byte[] peerRaw32) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(myPrivate);
        PublicKey peer = KeyFactory.getInstance("X25519")
                .generatePublic(new X509EncodedKeySpec(peerRaw32));
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    /** AES-256-GCM decrypt a payload frame ({@code [12byte iv][ciphertext+tag]}) with the given AAD. */
    public static byte[] decryptPayload(byte[] payload, byte[] key, byte[] aad) throws GeneralSecurityException {
        // The IV alone takes 12 bytes; a payload with under 16 bytes after it passes here but
        // fails in doFinal.
        if (payload == null || payload.length <= 12) throw new GeneralSecurityException("payload too short");
        if (key == null || key.length != 32) throw new GeneralSecurityException("payload key must be 32 bytes");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.clone(), "AES"),
                new GCMParameterSpec(128, payload, 0, 12));
        cipher.updateAAD(aad);
        // A wrong key, IV or AAD, or any altered byte, makes doFinal throw AEADBadTagException
        // instead of returning data.
        return cipher.doFinal(payload, 12, payload.length - 12);
    }

    /** Verify an Ed25519 signature over {@code message} with an X.509-encoded public key. */
    public static boolean verifyEd25519(byte[] rawPublicKey32, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(rawPublicKey32)));
        verifier.update(message);
        return verifier.verify(signature);
    }
}
