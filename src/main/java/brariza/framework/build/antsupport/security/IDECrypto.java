/*
 * Runs as an Ant task that either encrypts or decrypts a single value and stores the result in a
 * new project property. The execute method first loads a serialized Key from a Base64 text file
 * (readFile, then decode, then deserialization) into the shared key field. It then sends the value
 * through encryptString or decryptString, which use that field. Encrypted values take the form
 * "{NC}" followed by the Base64 ciphertext.
 */
package brariza.framework.build.antsupport.security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.tools.ant.Task;

/**
 * Ant 에서 키 파일을 이용해 값을 암호화/복호화하여 property 로 설정하는 Task.
 * 
 */
public class IDECrypto extends Task {

    // 기본 암호화 prefix.
    private static final String DEFAULT_CRYPTO_PREFIX = "{NC}";

    /**
     * Only the algorithm name is given, with no mode or padding, so values encrypt and decrypt
     * correctly only when both sides use this same string.
     */
    private static final String transformation = "AES";

    private File keyFile;

    // encrypt , decrypt
    private String kind = "decrypt";

    private String value;

    private String resultProperty;

    /**
     * Set by execute before either cipher call, and read by encrypt and decrypt.
     */
    private Key key;

    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setResultProperty(String resultProperty) {
        this.resultProperty = resultProperty;
    }

    @Override
    public void execute() {
        // The key is loaded before kind is checked, so a missing key file fails the task even when
        // kind is invalid.
        key = loadKey();
        if ("decrypt".equals(kind)) {
            String result = decryptString(value);
            // Ant's setNewProperty leaves an already-defined property unchanged, so an earlier
            // definition of resultProperty wins.
            this.getProject().setNewProperty(resultProperty, result);
        } else if ("encrypt".equals(kind)) {
            String result = encryptString(value);
            this.getProject().setNewProperty(resultProperty, result);
        } else {
            throw new RuntimeException("Invalid kind. kind=" + kind);
        }
    }

    private Key loadKey() throws RuntimeException {
        Key key = null;
        if (keyFile.exists()) {
            ObjectInputStream ois = null;
            try {
                // ISO-8859-1 maps each byte to one char, and the ASCII Base64 text survives
                // unchanged.
                String encodedKeyStr = readFile(keyFile, "8859_1");
                byte[] bytes = decode(encodedKeyStr);
                ois = new ObjectInputStream(new ByteArrayInputStream(bytes));

                // A stored object that is not a Key causes a ClassCastException, which the next
                // catch rethrows unwrapped.
                key = (Key) ois.readObject();
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Errors from close are ignored so they cannot replace the loaded key or the
                // original exception.
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException ie) {
                }
            }
        } else {
            throw new RuntimeException("Can not find keyFile. keyFile=" + keyFile);
        }
        return key;
    }

    private byte[] encrypt(byte[] data) throws RuntimeException {
        try {
            // A new Cipher is made on every call, so no cipher state carries over between values.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] decrypt(byte[] data) throws RuntimeException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String encryptString(String str) throws RuntimeException {
        // The platform default charset is used here and in decryptString, so a round trip depends
        // on both runs sharing that default.
        return DEFAULT_CRYPTO_PREFIX + encode(encrypt(str.getBytes()));
    }

    public String decryptString(String str) throws RuntimeException {
        // A value without the prefix, or a null value, is returned as it is. For example, "plain"
        // comes back as "plain", while "{NC}xyz" has only "xyz" Base64-decoded and decrypted.
        if (str != null && str.startsWith(DEFAULT_CRYPTO_PREFIX)) {
            return new String(decrypt(decode(str.substring(DEFAULT_CRYPTO_PREFIX.length()))));
        }
        return str;
    }

    private String encode(byte[] bytes) {
        // The basic encoder emits a single line with no breaks, which the MIME decoder used by
        // decode also accepts.
        return Base64.getEncoder().encodeToString(bytes);
    }

    private byte[] decode(String str) throws RuntimeException {
        // The MIME decoder skips line breaks, so key files wrapped in lines still decode.
        return Base64.getMimeDecoder().decode(str);
    }

    private String readFile(File file, String cs) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            Reader rd = new BufferedReader(new InputStreamReader(is, cs));

            // The whole file is read in chunks of up to 2048 chars until read returns -1 at end of
            // stream.
            StringBuffer result = new StringBuffer(2048);
            char[] buf = new char[2048];
            while (true) {
                int len = rd.read(buf);
                if (len < 0) {
                    break;
                }
                result.append(buf, 0, len);
            }
            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }

        }
    }

}
