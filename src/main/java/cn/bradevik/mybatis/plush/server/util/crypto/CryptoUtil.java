/*
 * AES encryption and decryption in CBC mode with PKCS7 padding. Each call builds a fresh Cipher
 * from the raw key bytes and the fixed IV. Any checked or provider failure is wrapped in
 * GlobalSystemException. generateKey only wraps bytes as an AES key, and encrypt and decrypt do
 * not call it.
 */
package cn.bradevik.mybatis.plush.server.util.crypto;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil
{
    private static final String KEY_ALGORITHM = "AES";

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    static
    {
        // The JDK's own provider does not recognise the name "PKCS7Padding", so BouncyCastle is
        // registered once on class load, before any Cipher.getInstance call.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Sixteen bytes, the AES block size that CBC needs for its IV; the same IV is used in both
     * directions, so decrypt restores only what encrypt produced with it.
     */
    private static final byte[] ivParameter = "0000000000000000".getBytes(StandardCharsets.UTF_8);

    /**
     * 产生密钥
     *
     * @param bytes 密钥字节码
     */
    public static SecretKey generateKey(byte[] bytes)
    {
        return new SecretKeySpec(bytes, KEY_ALGORITHM);
    }

    /**
     * 加密
     *
     * @param context 待加密的内容
     * @param secret  密钥
     */
    public static byte[] encrypt(byte[] context, byte[] secret)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // The key must be 16, 24 or 32 bytes, or init throws; padding rounds output up to the
            // next multiple of 16, e.g. 20 bytes in gives 32 out and 16 bytes in also gives 32.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, KEY_ALGORITHM), new IvParameterSpec(ivParameter));
            return cipher.doFinal(context);
        }
        catch (Exception ex)
        {
            throw new GlobalSystemException(ex);
        }
    }

    /**
     * 解密
     *
     * @param context 待解密的内容
     * @param secret  密钥
     */
    public static byte[] decrypt(byte[] context, byte[] secret)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, KEY_ALGORITHM), new IvParameterSpec(ivParameter));
            // A wrong key or altered ciphertext usually fails the padding check here and comes out
            // as GlobalSystemException.
            return cipher.doFinal(context);
        }
        catch (Exception ex)
        {
            throw new GlobalSystemException(ex);
        }
    }

}
