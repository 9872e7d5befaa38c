/*
 * Encrypts and decrypts files and strings with AES in CFB mode without padding, so output is as
 * long as input. Every path builds the same 16-byte key from the password through getRawKey and
 * uses the same zero-filled one-block IV, so data can only be read back by the mirror method with
 * the same password. Files stream through AESCipher in 100 KiB chunks, and the source is deleted
 * on success. Strings go through the byte[] overloads and travel as uppercase hex via toHex and
 * toByte. The String methods catch errors and return an empty string.
 */
package com.aldevo.appcontrol.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
public class AESHelper {
    public static final String TAG = AESHelper.class.getSimpleName();
    /**
     * CFB acts as a stream mode here, so NoPadding accepts any length: a 5-byte input gives 5
     * bytes of ciphertext, or 10 hex characters.
     */
    private static final String DEFAULT_TRANSF = "AES/CFB/NoPadding";
    public static final String AES = "AES";
    private static final String CHARSET = "UTF-8";
    public static boolean encryptFile(File org, File dec, String passwd){
        return AESCipher(Cipher.ENCRYPT_MODE, org, dec, passwd);
    }

    public static boolean decryptFile(File org, File dec, String passwd){
        return AESCipher(Cipher.DECRYPT_MODE, org, dec, passwd);
    }
    // 按块加解密 org 写入 dec，成功后删除 org
    private static boolean AESCipher(int opmode, File org, File dec,
                                     String passwd){
        FileChannel in = null;
        FileChannel out = null;
        // Any other mode is rejected before a file is opened, so neither file is touched.
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE){
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);
            byte[] rawKey = getRawKey(passwd.getBytes());
            in = new RandomAccessFile(org, "r").getChannel();
            out = new RandomAccessFile(dec, "rw").getChannel();
            // "rw" creates dec if needed but keeps its old content; truncating to zero stops a
            // longer earlier file from leaving trailing bytes after the new output.
            out.truncate(0);

            cipher.init(opmode, new SecretKeySpec(rawKey, AES),
                    new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // Each read takes at most 102400 bytes; for example, a 250 KiB file needs three passes
            // of 100, 100 and 50 KiB.
            ByteBuffer buffer = ByteBuffer.allocate(100*1024);
            while (in.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                byte[] bIn = new byte[buffer.remaining()];
                buffer.get(bIn, 0, bIn.length);
                // update keeps the CFB chain across chunks; doFinal would restart it at the IV
                byte[] bOut = cipher.update(bIn);
                // The provider may hold back a tail shorter than a block and return null or fewer
                // bytes; those bytes come out of doFinal below.
                if (bOut != null) {
                    out.write(ByteBuffer.wrap(bOut));
                }
                ((Buffer) buffer).clear();
            }
            // Flushes whatever update held back; without it the output could be shorter than the
            // input.
            out.write(ByteBuffer.wrap(cipher.doFinal()));
            // The source is closed before it is deleted, and it is deleted only after every chunk
            // was written; the finally block closes it again, which has no effect on a closed
            // channel.
            in.close();
            org.delete();
            return true;
        } catch (Exception e) {
            // Any failure, including a missing source, ends in false with the source kept; dec may
            // already hold partial output.
            e.printStackTrace();
        }finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * @param keyword 密钥
     * @param text 明文
     * @return 十六进制密文，失败时为空串
     */
    public static String encrypt(String keyword, String text) {
        byte[] rawBytes = null;
        try {
            rawBytes = encrypt(text.getBytes(CHARSET), keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // rawBytes stays null on failure, and toHex turns null into an empty string.
        return toHex(rawBytes);
    }

    /**
     * @param keyword 密钥
     * @param hexValue 十六进制密文
     * @return 明文，失败时为空串
     */
    public static String decrypt(String keyword, String hexValue) {
        String result = "";
        try {
            // hex 转 byte[] 后解密
            byte[] rawBytes = decrypt(toByte(hexValue), keyword);
            result = new String(rawBytes, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 128 位密钥取自 seed 的 SHA-256 摘要：SHA1PRNG 在当前平台上不按 seed 生成，加密与解密得到的密钥不同
    public static byte[] getRawKey(byte[] seed) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    /**
     * One-shot counterpart of the file path: the key comes from the UTF-8 bytes of seed and the
     * whole array goes through doFinal; decrypt below reverses it with the same seed.
     */
    static public byte[] encrypt(byte[] clear, String seed) throws Exception {
        Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);
        byte[] rawKey = getRawKey(seed.getBytes(CHARSET));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, AES),
                new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(clear);
    }

    static public byte[] decrypt(byte[] encrypted, String seed) throws Exception {
        Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);
        byte[] rawKey = getRawKey(seed.getBytes(CHARSET));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, AES),
                new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encrypted);
    }

    /**
     * @param text 文本
     * @return HEX 字符串
     */
    public static String toHex(String text) {
        // Uses the platform default charset here and in fromHex, so the two reverse each other.
        return toHex(text.getBytes());
    }
    /**
     * @param hex HEX 字符串
     * @return 文本
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * @param hexString HEX
     * @return byte
     */
    public static byte[] toByte(String hexString) {
        // Each pair of characters becomes one byte, so an odd trailing character is ignored: "0A1"
        // gives {0x0A}. "FF" parses to 255 and byteValue wraps it to -1; a non-hex pair throws
        // NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }
        return result;
    }

    /**
     * @param buf
     * @return HEX
     */
    public static String toHex(byte[] buf) {
        if (buf == null || buf.length <= 0) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    public static void appendHex(StringBuffer sb, byte b) {
        final String HEX = "0123456789ABCDEF";
        // The shift sign-extends b, so the mask keeps only its high nibble: (byte)0xA5 is -91, -91
        // >> 4 is -6, and -6 & 0x0f is 10, giving "A", then "5" from the low nibble.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
