package com.ralnoro.finserv.common.util;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * An <code>Object</code> that hosts an AES or DES implementation. 
 */
public class SealedObjectFactory {

  private final SecretKey aKey;
  private static final String[] OPTS= {"AES","DES"};
  private static final SealedObjectFactory factory = new SealedObjectFactory(128);
  
  private SealedObjectFactory(int value) {
    KeyGenerator instance = getKeyInstance();
    instance.init(value);
    aKey = instance.generateKey();
  }

  /**
   * @return a key generator for the first available algorithm in OPTS
   */
  private KeyGenerator getKeyInstance() {
    KeyGenerator instance= null;
    for (int i=0;i<OPTS.length;i++) { //try all impls
    try {
        instance=KeyGenerator.getInstance(OPTS[i]);
        break; // found one so this is good
      } catch (NoSuchAlgorithmException e) {
      }
    }
    if (instance==null) // did we really ever find one?
      throw new UnsupportedOperationException();
    return instance;
  }
  
  public static final SealedObjectFactory getInstance() {
    return factory;
  }

  /**
   * Seals the characters and clears the input array.
   * 
   * @param input word to hide
   * @return encrypted word
   */
  public SealedObject createSealedObject(final char[] input) {
    try {
      Cipher c = Cipher.getInstance(aKey.getAlgorithm());
      c.init(Cipher.ENCRYPT_MODE, aKey);
      SealedObject sealedObject = new SealedObject(input, c);
      Arrays.fill(input, '\u0000');
      return sealedObject;
    } catch (Exception e) {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }
  }
  
  /**
   * This function will return the decoded version of a sealed object as a char array 
   * @param obj the sealed object that hides something
   * @return decoded version of hiddent thing
   */
  public char[] getSecretMessage(SealedObject obj) {
    Object object = null;
    try {
      Cipher c = Cipher.getInstance(aKey.getAlgorithm());
      c.init(Cipher.DECRYPT_MODE, aKey);
      object = obj.getObject(c);
    } catch (Exception e) {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }
    return (char[]) object;
  }
  
  public static void main(String [] args) {
    String s="changeit1changeit2changeit3";
    System.out.println("Orginal:"+s);
    for (int i=0;i <1;i++) {
      long start0=System.currentTimeMillis();
      SealedObject so=SealedObjectFactory.getInstance().createSealedObject(s.toCharArray());
      long stop0=System.currentTimeMillis();
      System.out.println("SealedObject:"+so+" time(ms):"+(stop0-start0));
      long start1=System.currentTimeMillis();
      char[] secretMessage=SealedObjectFactory.getInstance().getSecretMessage(so);
      long stop1=System.currentTimeMillis();
      System.out.println("Decode:"+String.valueOf(secretMessage)+" time(ms):"+(stop1-start1));
    }

    SecureRandom rand = new SecureRandom();
    for (int i=0; i < 61; i++) {
      long start=System.currentTimeMillis();
      long nextLong=rand.nextLong();
      long stop=System.currentTimeMillis();
      System.out.println("Secure:"+nextLong+" time(ms):"+(stop-start));
    }
  }

  

}
