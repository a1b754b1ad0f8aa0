/*
 * Turns strings into URL-friendly ciphertext and scrambles 64-bit hex values. The constructor
 * joins three key fields, and init builds one AES key plus an encrypt Cipher and a decrypt Cipher.
 * These are kept in static fields, so all instances share them and each new instance replaces
 * them. _url_encrypt runs encrypt and then swaps Base64 characters; cifra works alone and does not
 * use the ciphers.
 */
package com.callanex.manage;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class StringCripto {
	static final String TAG = "StringCripto";
	private String keyHead="KEYPT1";
	private String keyMiddle="KEYPT2";
	private String keyTail="KEY3";
	private static final String _SALT="SALT_PLACEHOLDER";
	private  String siave;
	private static SecretKey key = null;
	private static Cipher ecipher;
	private static Cipher dcipher;
	private static final String ALG = "AES";

	public StringCripto() {
		siave=keyHead+keyMiddle+keyTail;
		init();
	}

	private void init() {
		try {
			// getBytes uses the platform default charset, and Cipher.getInstance("AES") takes the
			// provider's default mode and padding, so both ends must use the same settings.
			key = new SecretKeySpec(siave.getBytes(), ALG);
			StringCripto.ecipher = Cipher.getInstance(ALG);
			StringCripto.dcipher = Cipher.getInstance(ALG);
			StringCripto.ecipher.init(Cipher.ENCRYPT_MODE, StringCripto.key);
			StringCripto.dcipher.init(Cipher.DECRYPT_MODE, StringCripto.key);
			Timber.d("init(): OK");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			// After a failure the ciphers keep their earlier values, which are null on first use,
			// and encrypt later catches the error and returns null.
			Timber.d("ERR init(): " + e);
		}
	}

	public String _url_encrypt(String msg){
		// The characters '+', '/' and '=' become '.', '_' and '-' so the text can sit in a URL.
		return encrypt(msg).replace('+','.').replace('/','_').replace('=','-');
	}
	
	private String encrypt(String msg){
		try {
			byte[] bytes = msg.getBytes("UTF8");

			byte[] enc = ecipher.doFinal(bytes);
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (Exception e) {
			Timber.d("ERR encrypt(): " + e);
			return null;
		}
	}

	@SuppressWarnings("unused")
	private String decrypt(String str){
		try {
			// Expects standard Base64, so the character swaps made by _url_encrypt must be
			// reversed before this is called.
			byte[] dec = Base64.decode(str, Base64.DEFAULT);
			byte[] utf8 = dcipher.doFinal(dec);
			return new String(utf8, "UTF8");
		} catch (Exception e) {
			Timber.d("ERR decrypt(): " + e);
			return null;
		}
	}

	/**
	 * Parses the hex string as a signed long, adds a constant with wraparound, XORs the sum with
	 * salt and prints it as 16 zero-padded lowercase hex digits. Input that does not parse, such
	 * as 17 digits or a value above 7fffffffffffffff, comes back unchanged.
	 */
	public static String cifra(String strHex){
		String retorno = strHex;
		try {
			long salt = 0x4a76_5350_5691_2345l;
			long lVal = Long.valueOf(strHex, 16)+ 87_5996_1865_1128_948l;
			lVal = lVal ^ salt;
			retorno = String.format("%1$016x", lVal);
		} catch (NumberFormatException ex){
			Timber.w("************************************************************************* cifra(): " + ex.getMessage());
		}
		return retorno;
	}

}
