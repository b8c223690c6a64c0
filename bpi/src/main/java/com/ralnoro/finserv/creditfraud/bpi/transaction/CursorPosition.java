/*
 * Keeps a restartable input's read position, the byte offset and the next transaction number, in a
 * properties file stored beside the input file. The constructor registers itself with the
 * Restartable, then either loads the existing file or starts at offset 0 and transaction 1. It
 * records the input's absolute path and writes the file at once. The setters change only memory;
 * save writes the values to disk, and delete removes the file.
 */
package com.ralnoro.finserv.creditfraud.bpi.transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CursorPosition {
   private static final Logger log = Logger.getLogger(CursorPosition.class);
   public static final  String KEY_OFFSET            = "offset";
   public static final  String KEY_TRANSACTION_NUMBER  = "transactionNumber";
   public static final  String KEY_TRANSACTION_FILE  = "transactionFile";
   public static final  String COMMENTS              = "CursorPosition";
   private final        Properties properties         = new Properties();
   private final        File       propertiesFile;


   /**
    * Registering through setCursorPosition first means callers that discard the new object, such
    * as TransactionFile.open, still receive it.
    */
   public CursorPosition(Restartable restartable) throws IOException {
      log.debug("Entry");
      restartable.setCursorPosition(this);

      final File transactionFile = restartable.getFile();
      log.debug("transactionFile=" + transactionFile);

      if (transactionFile == null) {
         final String errmsg = "No transaction file specified";
         log.warn(errmsg);
         throw new IOException(errmsg);
      }

      final File parentDir = transactionFile.getParentFile();
      log.debug("parentDir=" + parentDir);
      // A bare relative name such as new File("tx.dat") has no parent and is rejected here.
      if (parentDir == null) {
         final String errmsg = "No parent directory exists";
         log.warn(errmsg);
         throw new IOException(errmsg);
      }

      final String transactionFileName  = transactionFile.getName();
      // For /data/in/tx.dat the position is kept in /data/in/tx.dat.properties.
      final String propertiesFileName   = transactionFileName + ".properties";
      this.propertiesFile               = new File(parentDir, propertiesFileName);
      log.debug("propertiesFile=" + propertiesFile);

      if (propertiesFile.exists()) {
         log.debug("Properties file exists");
         final InputStream in = new FileInputStream(propertiesFile);
         load(in);
         in.close();
      }
      else {
         log.debug("New properties file being created");
         setOffset(0L);
         setTransactionNumber(1L);
      }
      // Written on every construction, so the key is present afterwards and getTransactionFile
      // finds a value.
      setTransactionFile(transactionFile);
      store(new FileOutputStream(propertiesFile));

      log.debug("Exit");
   }


   public File getPropertiesFile() {
      return propertiesFile;
   }


   // loads a properties file to this CursorPosition object
   private void load(InputStream stream) throws IOException {
      log.trace("Entry");
      // Clearing first keeps keys from an earlier load from mixing with the file's contents.
      properties.clear();
      properties.load(stream);
      stream.close();
      log.trace(properties.size() + " properties loaded");
      log.trace("Exit");
   }


   // stores this CursorPosition properties as a properties file
   private void store(OutputStream out) throws IOException {
      log.trace("Entry");
      properties.store(out, COMMENTS);
      out.flush();
      out.close();
      log.trace("Exit");
   }


   /**
    * A missing or non-numeric value gives -1, because Long.parseLong throws NumberFormatException
    * both for null and for text such as "abc".
    */
   public long getOffset() {
      final String offsetString = properties.getProperty(KEY_OFFSET);
      try {
         final long offset = Long.parseLong(offsetString);
         return offset;
      } catch (NumberFormatException e) {
         log.debug("offset [" + offsetString + "] is not numeric");
         return -1L;      
      }
   }


   /**
    * Changes only the in-memory value; call save to persist it.
    */
   public void setOffset(long offset) {
      final String offsetString = String.valueOf(offset);
      properties.setProperty(KEY_OFFSET, offsetString);
   }


   public long getTransactionNumber() {
      final String transactionNumberString = properties.getProperty(KEY_TRANSACTION_NUMBER);
      try {
         final long transactionNumber = Long.parseLong(transactionNumberString);
         return transactionNumber;
      } catch (NumberFormatException e) {
         log.debug("transaction number [" + transactionNumberString + "] is not numeric");
         return -1L;      
      }
   }


   public void setTransactionNumber(long transactionNumber) {
      final String transactionNumberString = String.valueOf(transactionNumber);
      properties.setProperty(KEY_TRANSACTION_NUMBER, transactionNumberString);
   }


   /**
    * Rebuilds the path stored by setTransactionFile, which is absolute.
    */
   public File getTransactionFile() {
      final String transactionFileName = properties.getProperty(KEY_TRANSACTION_FILE);
      final File   transactionFile     = new File(transactionFileName);
      return transactionFile;
   }


   public void setTransactionFile (File transactionFile) {
      final String transactionFileName = transactionFile.getAbsolutePath();
      properties.setProperty(KEY_TRANSACTION_FILE, transactionFileName);
   }


   /**
    * Returns true only when the file existed and was deleted. It returns false if the file was
    * absent or the deletion failed.
    */
   public boolean delete() {
     if (log.isTraceEnabled())
        log.trace("Entered delete method, properties file = " +
        propertiesFile);
     boolean rc = false;
     if (propertiesFile.exists()) {
        log.trace("Properties file exists");
        rc = propertiesFile.delete();
        log.trace("Return code from propertiesFile.delete() is " + rc);
     } else
        log.trace("Properties file does not exist");

     return rc;
  }


   /**
    * Overwrites the properties file with the current offset, transaction number and path.
    */
   public void save() throws IOException {
      store(new FileOutputStream(propertiesFile));
   }
}
