package com.garbevan.api.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.EncodingUtils;

/**
 * Encrypts and decrypts strings with AES in CBC mode, exchanging ciphertext as lowercase hex. Any
 * method that fails logs the error and returns null instead of throwing.
 */
public class Aes256 {
	/*
	 * Convert byte array to hex string data for easy handling
	 * 
	 * @param	byte[] array - encrypted data bytes
	 * 
	 * @return	String - hexidecimal string
	 */
	private static String getHexString(byte[] array) {
		StringBuffer hexadecimal = new StringBuffer(64);
		for (int i = 0 ; i < array.length ; i++) {
			boolean zero = false;
			int int_value = (int) (array[i] & 0xFF);
			// A byte below 16 gives one hex digit, so a "0" is added to keep two characters per
			// byte. For example 0x0A becomes "0a" and 0xFF becomes "ff".
			if ((int_value & 0b11110000) == 0) zero = true;
			if (int_value < 0) int_value += 256;
			String hex_value = Integer.toHexString(int_value);
			if (zero == true) {
				hex_value = "0" + hex_value;
			}
			hexadecimal.append(hex_value);
		}
		return hexadecimal.toString();
	}
	
	/*
	 * Serialize data for storing
	 * 
	 * @param	byte[] array - encrypted data
	 * 
	 * @return	String - serialized data
	 */
	private static String serializeIntoHexidecimal(byte[] array) {
		return getHexString(array);
	}
	
	/*
	 * Deserialize data for decrypting
	 * 
	 * @param	String data - hexidecimal string
	 * 
	 * @return	byte[] - deserialized bytes array
	 */
	private static byte[] deserializeFromHexidecimal(String data) {
		// An odd trailing character is ignored. A non-hex pair throws NumberFormatException, which
		// decryptString catches and turns into null.
		byte[] ret = new byte[data.length() / 2];
		for (int i = 0 ; i < ret.length ; i++) {
			ret[i] = (byte) Integer.parseInt(data.substring(i * 2, (i + 1) * 2), 16);
		}
		return ret;
	}

	/*
	 * Create AES256 key from string
	 * 
	 * @param	String key - private key string for encryption
	 * 
	 * @return	Key - AES256 key object
	 */
	private static Key createAesKey(String key) throws UnsupportedEncodingException {
		// The key is always 32 bytes. The UTF-8 bytes of the string are cut after 32, and shorter
		// keys are filled with zero bytes.
		byte[] aeskey = new byte[32];
		byte[] tmp = key.getBytes("UTF-8");
		
		for (int i = 0 ; i < aeskey.length ; i++) {
			if (tmp.length > i) {
				aeskey[i] = tmp[i];
			} else {
				aeskey[i] = 0;
			}
		}

		return new SecretKeySpec(aeskey, "AES");
	}
	/*
	 * Create initialization vector
	 * 
	 * @return	AlgorithmParameters - iv object
	 */
	private static AlgorithmParameters createIV() throws IOException, NoSuchAlgorithmException {
		// Encrypt and decrypt both build this same 16-byte IV, one AES block. Changing it on one
		// side only makes existing ciphertext undecryptable.
		AlgorithmParameters iv = AlgorithmParameters.getInstance("AES");
		byte[] iv_bytes = new byte[16];
		for (int i = 0 ; i < iv_bytes.length ; i++) {
			iv_bytes[i] = 0;
		}
		iv.init(iv_bytes);
		return iv;
	}

	/*
	 * Encrypt data
	 * 
	 * @param	String value - string to encrypt
	 * @param	String key - private key for encryption
	 * 
	 * @return	byte[] - encrypted bytes array
	 */
	private static byte[] AES256EncryptWithKey(String value, String key) {
		byte[] result = null;
		try {
			byte[] value_bytes = value.getBytes("UTF-8");
			
			Key aeskey = createAesKey(key);
			
			// PKCS7 padding rounds the output up to a multiple of 16. A 5-byte value gives 16
			// bytes, or 32 hex characters.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aeskey, createIV());
			result = cipher.doFinal(value_bytes);
		} catch (Exception e) {
			// Returns null on failure. getString then fails while hex-encoding null and returns
			// null itself.
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * Decrypt data
	 * 
	 * @param	byte[] value - encrypted data
	 * @param	String key - private key for encryption
	 * 
	 * @return	String - decrypted string
	 */
	private static String AES256DecryptWithKey(byte[] value, String key) {
		String result = null;
		try {
			Key aeskey = createAesKey(key);
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, aeskey, createIV());
			byte[] decrypted = cipher.doFinal(value);
			// The plaintext is decoded as UTF-8, matching the encoding used in
			// AES256EncryptWithKey.
			result = EncodingUtils.getString(decrypted, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * Encrypt string
	 * 
	 * @param	String key - private key for encryption
	 * @param	String value - string for encryption
	 * 
	 * @return	String - encrypted string. null if error occurs
	 */
	public static String getString(String key, String value) {
		String result = null;
		try {
			result = Aes256.serializeIntoHexidecimal(AES256EncryptWithKey(value, key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * Decrypt string
	 * 
	 * @param	String key - private key for encryption
	 * @param	String encryptedString - encrypted string to decrypt
	 * 
	 * @return	String - decrypted string. null if error occurs
	 */
	public static String decryptString(String key, String encryptedString) {
		String result = null;
		try {
			result = AES256DecryptWithKey(Aes256.deserializeFromHexidecimal(encryptedString), key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
