/*
 * Encrypts and decrypts with one AES/CBC/NoPadding cipher whose key and IV specs are built once,
 * in the constructor, from the bytes of the iv and SecretKey strings. Changing those public fields
 * later does not affect the specs already built. encrypt space-pads its text to whole 16-byte
 * blocks, decrypt reads hex through hexToBytes, and bytesToHex turns results into hex. Each call
 * re-initialises the shared cipher before doFinal.
 */
package trla.vrla.taxoid;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class MCrypt {
 public String iv = "ju50a926dh61z89m";
 public String SecretKey = "PLACEHOLDER_KEY_";
 private IvParameterSpec ivspec;
 public SecretKeySpec keyspec;
 private Cipher cipher;

 public MCrypt() {
	  this.ivspec = new IvParameterSpec(iv.getBytes());

  this.keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

  try {

   // Without padding, doFinal accepts only whole 16-byte blocks; encrypt meets this through
   // padString, and decrypt depends on its hex input.
   cipher = Cipher.getInstance("AES/CBC/NoPadding");

  } catch (NoSuchAlgorithmException e) {

  } catch (NoSuchPaddingException e) {

  }
 }

 // Encrypts the space-padded string; returns null on failure

 public byte[] encrypt(String text) throws Exception {

  if (text == null || text.length() == 0)
   throw new Exception("Empty string");

  byte[] encrypted = null;

  try {

   cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

   encrypted = cipher.doFinal(padString(text).getBytes());

  } catch (Exception e) {

  }

  return encrypted;

 }

 // Decrypts a hex encoded string; returns null on failure

 public byte[] decrypt(String code) throws Exception {

  if (code == null || code.length() == 0)
   throw new Exception("Empty string");

  byte[] decrypted = null;

  try {

   cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

   decrypted = cipher.doFinal(hexToBytes(code));

  } catch (Exception e) {

  }

  return decrypted;

 }

 public static String bytesToHex(byte[] data) {

  if (data == null) {

   return null;

  }

  int len = data.length;

  String str = "";

  for (int i = 0; i < len; i++) {

   // Bytes below 16 get a leading zero so every byte is two characters, e.g. 0x0A gives "0a" and
   // 0xFF gives "ff".
   if ((data[i] & 0xFF) < 16)

    str = str + "0"

      + java.lang.Integer.toHexString(data[i] & 0xFF);

   else

    str = str + java.lang.Integer.toHexString(data[i] & 0xFF);

  }

  return str;

 }

 public static byte[] hexToBytes(String str) {

  if (str == null) {

   return null;

  } else if (str.length() < 2) {

   return null;

  } else {

   // An odd trailing character is ignored, e.g. "abc" gives the single byte 0xab.
   int len = str.length() / 2;

   byte[] buffer = new byte[len];

   for (int i = 0; i < len; i++) {

    buffer[i] = (byte) Integer.parseInt(

    str.substring(i * 2, i * 2 + 2), 16);

   }

   return buffer;

  }

 }

 private static String padString(String source) {

  // Always adds 1 to 16 spaces, a full block when the text is already aligned: 20 bytes get 12
  // spaces, 32 bytes get 16.
  int paddingLen = 16 - source.getBytes().length % 16;

  for (int i = 0; i < paddingLen; i++)

   source += " ";

  return source;

 }

}
