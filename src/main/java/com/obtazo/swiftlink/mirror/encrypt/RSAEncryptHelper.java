/*
 * Builds an RSA cipher pair once from an embedded X.509 public key and uses it to encrypt strings
 * in 100-byte pieces. The constructor also stores UUID bytes from CommonUtils in mExchangeKey. If
 * key parsing fails, the error is only logged and the ciphers stay null. Encryption and decryption
 * each hold their own lock around their cipher, because a Cipher keeps state across doFinal calls.
 */
package com.obtazo.swiftlink.mirror.encrypt;

import android.os.Build;
import android.util.Base64;

import app.util.CommonUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class RSAEncryptHelper {
    public static final byte DECRYPT_RSA = 0x04;

    private final String RSA_ALGORITHM = "RSA";
    private final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final String IV= "1531449615549845";
    /**
     * 公钥
     */
    private final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGp+urfJzYLDeqjxNRUqRY8uVMPvsogZXDp/n/q9B5LCKerbH5JIDFT5xFEDcW/vncJWYuoB5wsigBGKkwzj1Rrn80KpLtKgk3wSlMuS9VZ4Eaozjt4bxRmq0pCgV4RYejfTgFoFERlmTVM7h3EWI5rDxPTDp/dGkVJK6qvAdQlQIDAQAB";

    private final String  RSAPrivateKey = "DO NOT SET PRIVATE KEY HERE";

    private Logger mLogger = Logger.getLogger(getClass());

    /**
     * With separate locks, encryption and decryption can run at the same time while each Cipher is
     * used by only one thread at a time.
     */
    private final Object mEncryptLock = new Object();
    private final Object mDecryptLock = new Object();

    private byte[] mExchangeKey;
    private Cipher mRSAEncryptCipher;
    private Cipher mRSADecryptCipher;

    public RSAEncryptHelper() {
        try {
            mExchangeKey = CommonUtils.generateUuidBytes();

            new IvParameterSpec(IV.getBytes());
            //X509EncodedKeySpecd其实是一个公钥的载体，这个类告诉我们如何去编码公钥
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(RSA_PUBLIC_KEY, Base64.DEFAULT));
            //KeyFactory用于将解码key信息转换成公钥或私钥
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            //生成一个解码公钥
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            // PKCS1 padding takes at least 11 bytes, so one block carries at most the modulus size
            // in bytes minus 11; the 100-byte pieces below must fit that limit.
            mRSAEncryptCipher = Cipher.getInstance(RSA_TRANSFORMATION);
            mRSAEncryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Decrypts with the public key, the only key this side holds
            mRSADecryptCipher = Cipher.getInstance(RSA_TRANSFORMATION);
            mRSADecryptCipher.init(Cipher.DECRYPT_MODE, publicKey);
        } catch (Exception ex) {
            mLogger.error(ex.getMessage());
        }
    }

    public byte[] decrypt(byte encryptType, byte[] value) {
        synchronized (mDecryptLock) {
            try {
                // If the constructor failed, the cipher is null, and the resulting
                // NullPointerException is caught like any decrypt error.
                return mRSADecryptCipher.doFinal(value);
            } catch (Exception e) {
                e.printStackTrace();
                mLogger.error(e.getMessage());
            }
        }
        // On failure the input comes back unchanged rather than null.
        return value;
    }

    /**
     * RSA加密，数据按100字节分块加密后拼接，再转Base64
     * @param value
     * @return
     */
    public String encryptByRSA(String value) {
        // A null value throws here, before any lock is taken.
        byte[] data = value.getBytes(Charset.forName("UTF-8"));
        int dataTotalSize = data.length;       //数据总长度


        //将数据分为 每100字节一个子数据，后续对每个子数据进行 RSA加密
        int pieces = dataTotalSize/100 + 1;   //分块数
        ArrayList<ArrayList<Byte>> interimMessage = new ArrayList<>();

        for(int ii=0;ii < pieces; ii++){
            int  segmentBeginId = ii*100 ;            //每块的开始地址
            ArrayList<Byte> lst = new ArrayList<>();
            //将value字节数组分为pieces个子信息包封入interimMessage中
            for(int j = 0; j<100;j++ ){
                if(segmentBeginId < data.length){
                    lst.add(data[segmentBeginId]);
                }else{
                    break;
                }
                segmentBeginId++;
            }
            interimMessage.add(lst);
        }

        // 从interimMessage数组中的每一个ArrayList子项中分别取出值，进行RSA加密处理，再组合到一起，转Base64
        ArrayList<Byte> srcMessageList = new ArrayList<>();
        for(int k=0; k < interimMessage.size();k++){
            ArrayList<Byte> tmpArray = interimMessage.get(k);
            synchronized (mEncryptLock) {
                try{
                    // The buffer starts zero-filled, so a short or empty piece is padded with zero
                    // bytes, and every doFinal input is exactly 100 bytes.
                    byte[] enTmp = new byte[100];
                    for(int l=0; l<tmpArray.size();l++){
                        enTmp[l] = tmpArray.get(l);
                    }

                    // Each output block is as long as the RSA modulus; a piece that fails is
                    // logged and adds no bytes, so the result just gets shorter.
                    byte[] resultBytes = mRSAEncryptCipher.doFinal(enTmp);   //rsa加密
                    for(int i =  0; i< resultBytes.length; i++){
                        srcMessageList.add(resultBytes[i]);
                    }

                    //Android8.0才开始支持java.util.Base64
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        java.util.Base64.getEncoder().encodeToString(resultBytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mLogger.error(e.getMessage());
                }
            }// 加密完成
        }

        byte[] srcData = new byte[srcMessageList.size()];
        for(int ii = 0;ii<srcMessageList.size();ii++){
            srcData[ii] = srcMessageList.get(ii);
        }

        //加密后的信息投以Base64编码
        //Android8.0才开始支持java.util.Base64
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String rtn = java.util.Base64.getEncoder().encodeToString(srcData);
            return rtn;
        }

        return Base64.encodeToString(srcData, Base64.NO_WRAP);
    }
}
