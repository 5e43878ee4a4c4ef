/*
 * Checks the Crypt binding against the JDK's own ciphers. An RSA block made with a freshly
 * generated JDK public key must decrypt under the matching private key with PKCS#1 padding. DES
 * output must equal JDK DES in ECB mode without padding, and decrypting it must give back the
 * input.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CryptTest {

    @Test
    void rsaPublicEncryptIsUndoneByThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit modulus gives 128-byte RSA blocks, so the output buffer is 128 bytes and the
        // reported length must be 128.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        Crypt.R_RSA_PUBLIC_KEY key = new Crypt.R_RSA_PUBLIC_KEY();
        key.bits = 1024;
        // BigInteger yields minimal two's-complement bytes, sometimes with an extra leading zero
        // sign byte, so putBigEndian right-aligns them into the fixed-size key fields.
        putBigEndian(key.modulus, publicKey.getModulus());
        putBigEndian(key.exponent, publicKey.getPublicExponent());

        byte[] input = "a short secret".getBytes(StandardCharsets.UTF_8);
        byte[] output = new byte[128];
        // A one-element array acts as an out parameter that the call fills with the number of
        // bytes written.
        int[] outputLen = {0};
        assertEquals(0, Crypt.instance.RSAPublicEncrypt(output, outputLen, input, input.length, key));
        assertEquals(128, outputLen[0]);

        // Decrypting with PKCS1Padding strips block type 2 padding, so this round trip checks the
        // padding format as well as the RSA arithmetic.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(input, rsa.doFinal(output, 0, outputLen[0]));
    }

    @Test
    void desMatchesJavaDesEcbAndDecryptsBack() throws Exception {
        byte[] password = "8bytekey".getBytes(StandardCharsets.US_ASCII);
        byte[] input = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);
        byte[] output = new byte[16];
        // The input is 16 bytes, two whole 8-byte DES blocks, so no padding is needed. The final
        // argument 1 encrypts, as the comparison with ENCRYPT_MODE shows, and 0 decrypts.
        assertEquals(0, Crypt.instance.DES(input, 16, password, output, 1));

        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password, "DES"));
        assertArrayEquals(des.doFinal(input), output);

        byte[] back = new byte[16];
        assertEquals(0, Crypt.instance.DES(output, 16, password, back, 0));
        assertArrayEquals(input, back);
    }

    /** Writes the number right-aligned into the array, as the native key expects. */
    private static void putBigEndian(byte[] field, BigInteger value) {
        byte[] bytes = value.toByteArray();
        // n drops any leading sign byte that does not fit. For example, a 129-byte modulus with a
        // leading zero copies only its last 128 bytes into a 128-byte field. An exponent of 65537
        // gives 3 bytes, which go into the last three slots and leave the earlier slots untouched.
        int n = Math.min(bytes.length, field.length);
        System.arraycopy(bytes, bytes.length - n, field, field.length - n, n);
    }
}
