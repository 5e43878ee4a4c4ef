/*
 * Replacement for the native "Crypt" library that the Java interface Crypt binds. Its two
 * functions hand the work to OpenSSL's libcrypto: RSA public-key encryption with PKCS#1 v1.5
 * padding, and single DES in ECB mode. Each returns 0 on success, non-zero otherwise.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <string.h>
#include <openssl/bn.h>
#include <openssl/des.h>
#include <openssl/rsa.h>

/* Crypt.R_RSA_PUBLIC_KEY: big-endian numbers, each filling its 128-byte array. */
typedef struct {
    int bits;
    unsigned char modulus[128];
    unsigned char exponent[128];
} R_RSA_PUBLIC_KEY;

int RSAPublicEncrypt(unsigned char *pOutput, int *pOutputLen, unsigned char *pInput, int iInputLen,
                     R_RSA_PUBLIC_KEY *pPublicKey)
{
    unsigned char out[sizeof pPublicKey->modulus];
    RSA *rsa = RSA_new();
    BIGNUM *n = BN_bin2bn(pPublicKey->modulus, sizeof pPublicKey->modulus, NULL);
    BIGNUM *e = BN_bin2bn(pPublicKey->exponent, sizeof pPublicKey->exponent, NULL);
    int len = -1;

    if (rsa && n && e && RSA_set0_key(rsa, n, e, NULL)) {
        n = e = NULL;   /* now owned by rsa */
        len = RSA_public_encrypt(iInputLen, pInput, out, rsa, RSA_PKCS1_PADDING);
    }
    BN_free(n);
    BN_free(e);
    RSA_free(rsa);
    if (len <= 0)
        return 1;
    memcpy(pOutput, out, len);
    pOutputLen[0] = len;
    return 0;
}

/* iOption is libcrypto's DES_ENCRYPT (1) or DES_DECRYPT (0). */
int DES(unsigned char *pInput, int iInputLen, unsigned char *pPassword, unsigned char *pOutput, int iOption)
{
    DES_cblock key;
    DES_key_schedule schedule;

    if (iInputLen < 0 || iInputLen % 8 != 0)
        return 1;
    memcpy(key, pPassword, sizeof key);
    DES_set_key_unchecked(&key, &schedule);
    for (int i = 0; i < iInputLen; i += 8)
        DES_ecb_encrypt((const_DES_cblock *)(pInput + i), (DES_cblock *)(pOutput + i), &schedule, iOption);
    return 0;
}
