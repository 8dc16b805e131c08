/*
 * Holds the AES constants that AESEncryptHelper reads, plus a lazily created singleton that keeps
 * a session key string. The root key is rebuilt on each call by XOR-folding an int table into 16
 * bytes. generateEncryptKey encrypts a timestamp with that root key and keeps 16 characters of the
 * Base64 result as the session key, which callers read back with getEncryptKey.
 */
package com.obtazo.swiftlink.mirror.encrypt;

public class KeyGenerator {
    public static final int KeyLength = 16;
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static String iv = "0892029207920300";

    // root key material, folded by XOR into a 16-byte key (placeholder values)
    private static int[] Root_Key_LIST = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    //make sure that one instance.
    private static volatile KeyGenerator _instance = null;
    private String mEncryptKey = "";

    private KeyGenerator(){
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static KeyGenerator getInstance(){
        if(_instance == null){
            synchronized(KeyGenerator.class){
                if(_instance == null){
                    _instance = new KeyGenerator();
                }
            }
        }

        return _instance;
    }

    public String getEncryptKey(){
        return mEncryptKey;
    }

    public void setEncryptKey(String encryptKey){
        mEncryptKey = encryptKey;
    }

    public boolean generateEncryptKey(long timestamp){
        try {
        //generate key with RootKey after encrypted by RootKey
        if(timestamp == 0){
            return false;
        }
        String tmp;
            // If encryption fails this is null, and the length call below throws, so the method
            // returns false.
            String zero16 = AESEncryptHelper.encrypt(Long.toString(timestamp), getRootKey());

        // A timestamp of up to 15 digits encrypts to one 16-byte block, which becomes 24 Base64
        // characters, so the else branch keeps the first 16.
        if(zero16.length() <= KeyLength){
            tmp = padRight(zero16, KeyLength, 'X');
        }else{
            tmp = zero16.substring(0, KeyLength);
        }
        mEncryptKey = tmp;

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public byte[] getRootKey(){
        return getKey(Root_Key_LIST);
    }

    private byte[] getKey(int[] key_list){
        byte[] result = new byte[KeyLength];
        for (int ii = 0; ii < key_list.length; ii++) {
            // Entry i goes to byte i mod 16, so entries 0 and 16 both fold into byte 0; the (byte)
            // cast keeps only the low 8 bits.
            result[ii % KeyLength] ^= (byte)key_list[ii];
        }

        return result;
    }

    //使用指定的字符补全给定的字符串
    private String padRight(String oriStr, int len, char padChar){
        int oriLength = oriStr.length();
        String tmp = null;
        if(oriLength < len){
            for (int i=0;i<len-oriLength;i++){
                 tmp += padChar;
            }
        }
        tmp += oriStr;
        return tmp;
    }
}
