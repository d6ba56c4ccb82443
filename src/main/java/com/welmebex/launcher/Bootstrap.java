package com.welmebex.launcher;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/** The launcher's shared file helpers. */
final class Bootstrap {
    private Bootstrap() {}

    /** The mod feed's signing key (Ed25519); the private half never ships with the launcher. */
    static final String FEED_KEY = "MCowBQYDK2VwAyEAIrdezOpeYF4o/z5FeJbtdeoRYtr0/eScgqeBZhlVAGg=";

    static PublicKey publicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(FEED_KEY)));
    }

    /** A signed envelope is {"payload": base64, "signature": base64 Ed25519 signature of the payload bytes};
     *  gives the payload bytes only when the signature holds. */
    static byte[] signedPayload(String envelope, PublicKey key) throws GeneralSecurityException {
        Map<String, Object> e = Json.obj(Json.parse(envelope));
        byte[] payload = Base64.getDecoder().decode(Json.str(e.get("payload"), ""));
        Signature check = Signature.getInstance("Ed25519");
        check.initVerify(key);
        check.update(payload);
        if (!check.verify(Base64.getDecoder().decode(Json.str(e.get("signature"), ""))))
            throw new SignatureException("Mod feed signature does not match");
        return payload;
    }

    /** Writes the text beside the target first and moves it into place in one step, so a reader
     *  never sees a half-written file. */
    static void atomic(Path target, String text) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path tmp = Files.createTempFile(parent, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, text);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
