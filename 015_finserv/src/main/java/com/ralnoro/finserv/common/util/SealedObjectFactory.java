/*
 * Encrypts char arrays into SealedObject instances and decrypts them again with one secret key
 * generated when the class loads and held only in memory. All callers share the single instance
 * from getInstance, so anything sealed can be unsealed only within the same running JVM. The key
 * algorithm is the first of AES or DES that the platform provides.
 */
package com.ralnoro.finserv.common.util;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

public class SealedObjectFactory {

  private final SecretKey aKey;
  private static final String[] OPTS = new String[] { "AES", "DES" };

  /**
   * Built during class initialization, so a failure to get a key generator surfaces as an
   * initialization error on first use of the class.
   */
  private static final SealedObjectFactory factory = new SealedObjectFactory(128);

  private SealedObjectFactory(final int keySize) {
    final KeyGenerator instance = getKeyInstance();
    instance.init(keySize);
    aKey = instance.generateKey();
  }

  // first algorithm in OPTS that is available wins
  private KeyGenerator getKeyInstance() {
    KeyGenerator instance = null;
    // Each unavailable algorithm is skipped; the break after a successful getInstance keeps the
    // earlier, preferred entry.
    for (int i = 0; i < OPTS.length; i++) {
      try {
        instance = KeyGenerator.getInstance(OPTS[i]);
      } catch (final NoSuchAlgorithmException e) {
        continue;
      }
      break;
    }
    if (instance == null) {
      throw new UnsupportedOperationException();
    }
    return instance;
  }

  public static final SealedObjectFactory getInstance() {
    return factory;
  }

  public SealedObject createSealedObject(final char[] input) {
    try {
      // Create the cipher
      final Cipher c = Cipher.getInstance(aKey.getAlgorithm());
      // Giving only the algorithm name selects the provider's default mode and padding; decryption
      // uses the same name, so both sides agree.
      c.init(Cipher.ENCRYPT_MODE, aKey);

      // Create the sealed object - this contains the encrypted object
      final SealedObject sealedObject = new SealedObject(input, c);
      // attempt to minimize plain text.
      Arrays.fill(input, '\0');
      // The caller's array has been overwritten with zero chars at this point, so it must not be
      // reused; the SealedObject holds its own encrypted copy.
      return sealedObject;
    } catch (final Exception e) {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }
  }

  public char[] getSecretMessage(final SealedObject obj) {
    Object object = null;
    try {
      // Create the cipher
      final Cipher c = Cipher.getInstance(aKey.getAlgorithm());
      c.init(Cipher.DECRYPT_MODE, aKey);
      object = obj.getObject(c);
    } catch (final Exception e) {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }
    // This cast sits outside the try, so sealed content that is not a char array raises
    // ClassCastException rather than InvalidParameterException.
    return (char[]) object;
  }

  /**
   * Prints timings for one seal and unseal round trip, then for 61 SecureRandom.nextLong calls.
   */
  public static void main(final String[] args) {
    final String s = "changeit1changeit2changeit3";
    System.out.println("Orginal:" + s);
    for (int i = 0; i < 1; i++) {
      long start = System.currentTimeMillis();
      final SealedObject so = getInstance().createSealedObject(s.toCharArray());
      long stop = System.currentTimeMillis();
      System.out.println("SealedObject:" + so + " time(ms):" + (stop - start));
      start = System.currentTimeMillis();
      final char[] secretMessage = getInstance().getSecretMessage(so);
      stop = System.currentTimeMillis();
      System.out.println("Decode:" + String.valueOf(secretMessage) + " time(ms):" + (stop - start));
    }
    final SecureRandom rand = new SecureRandom();
    for (int i = 0; i < 61; i++) {
      final long start = System.currentTimeMillis();
      final long nextLong = rand.nextLong();
      final long stop = System.currentTimeMillis();
      System.out.println("Secure:" + nextLong + " time(ms):" + (stop - start));
    }
  }

}
