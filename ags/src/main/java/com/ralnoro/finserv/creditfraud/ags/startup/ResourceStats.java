/*
 * Serializable snapshot of the alert engine's processing resources: counts of usc and saf
 * processors, transaction writers and command processors, flags for the controller, SAF, ETL and
 * quiesce mode, the listener host and port, and queue names. Its fields are package-private and
 * are set directly by code in the same package. The getters read the quiesce flag to split the
 * stored active counts into active and quiesced figures. toString turns the snapshot into a
 * multi-line, timestamped status report.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceStats implements Serializable 
{

   /**
    * A fixed serialVersionUID keeps serialized copies readable on both sides as long as the fields
    * stay the same.
    */
   private static final long serialVersionUID = 6519818934568334436L;

   int uscProcCount;

   int safProcCount;

   /**
    * The stored active counts include processors that are quiescing; the getters below decide
    * whether to report them as active or as quiesced.
    */
   int activeUscProcCount;

   int activeSafProcCount;

   boolean saferActive; 

   int tranWriterCount;

   int activeTranWriterCount;

   boolean controllerActive;

   boolean etlActive;

   boolean quiesced;

   String listenerHost;

   int listenerPort;

   int activeCommandProcessors;

   String uscQueue;

   String safQueue; 

   String rejectQueue;

   /**
    * One shared formatter, for example "05Mar2024 14:02:11 UTC"; each report line is stamped when
    * its own format call runs, so stamps in one report can differ.
    */
   private static final SimpleDateFormat dt = 
         new SimpleDateFormat ("ddMMMyyyy HH:mm:ss z");

   public String getUscQueue(){
      return uscQueue;
   }


   public String getSafQueue(){
      return safQueue;
   }


   public String getRejectQueue(){
      return rejectQueue;
   }


   public int getUscProcessors() {
      return uscProcCount;
   }

   public int getSafProcessors() {
      return safProcCount;
   }

   /**
    * While quiesced, the active count is moved to the quiesced getters. Example:
    * activeUscProcCount 3 and quiesced gives 0 here and 3 from getQuiescedUscProcessors.
    */
   public int getActiveUscProcessors() {
      return quiesced ? 0 : activeUscProcCount;
   }

   public int getActiveSafProcesssors() {
      return quiesced ? 0 : activeSafProcCount;
   }

   /**
    * Does not depend on the quiesce flag. Example: 5 usc processors with 3 active gives 2 stopped
    * whether or not the server is quiescing.
    */
   public int getStoppedUscProcessors() {
      return uscProcCount - activeUscProcCount;
   }

   public int getStoppedSafProcessors() {
      return safProcCount - activeSafProcCount;
   }

   /**
    * Returns the stored active count only while quiesced, otherwise 0, the reverse of
    * getActiveUscProcessors.
    */
   public int getQuiescedUscProcessors() {
      return quiesced ? activeUscProcCount : 0;
   }

   public int getQuiescedSafProcessors() {
      return quiesced ? activeSafProcCount : 0;
   }

   public boolean isSaferActive() 
   {
      return saferActive;
   }

   public int getTransactionWriters() 
   {
      return tranWriterCount;
   }

   public int getActiveTransactionWriters() 
   {
      return activeTranWriterCount;
   }

   public int getActiveCommandProcessors()
   {
      return activeCommandProcessors;
   }

   public boolean isControllerActive()
   {
      return controllerActive;
   }

   public boolean isEtlActive()
   {
      return etlActive;
   }

   public boolean isServerQuiescing()
   {
      return quiesced;
   }

   public String getControllerHost()
   {
      return listenerHost;
   }

   public int getControllerPort()
   {
      return listenerPort;
   }



   /**
    * When the controller is inactive the report says the listener is not active. While quiescing,
    * one quiesce line replaces both processor-count lines. The writer, command-processor and ETL
    * lines are always included.
    */
   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      if ( this.isControllerActive() )
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine controller is active at " + 
               this.getControllerHost() + " on port " + 
               this.getControllerPort() + "\n");
      }
      else
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine listener is not active" + "\n");
      }
      if ( this.isSaferActive() )
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine message SAF is active" + "\n");
      }
      else
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine message SAF is not active" + "\n");
      }
      if ( this.isServerQuiescing() )
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine message processors are in quiesce mode\n");
      }
      else 
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine has " + 
               this.getUscProcessors() + " usc processors, " + 
               this.getActiveUscProcessors() + " active, " + 
               this.getStoppedUscProcessors() + " stopped \n");
         buf.append(dt.format(new Date()) + 
               " The Alert Engine has " + 
               this.getSafProcessors() + " saf processors, " + 
               this.getActiveSafProcesssors() + " active, " +
               this.getStoppedSafProcessors() + " stopped \n");
      }
      buf.append(dt.format(new Date()) + 
            " The Alert Engine has " + 
            this.getTransactionWriters() + " transaction writers, " + 
            this.getActiveTransactionWriters() + " active\n");

      buf.append(dt.format(new Date()) + 
            " The Alert Engine has " + 
            this.getActiveCommandProcessors() + " command processors active\n");

      if ( this.isEtlActive() )
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine ETL processing has been enabled\n");
      }
      else
      {
         buf.append(dt.format(new Date()) + 
               " The Alert Engine ETL processing has been disabled\n");
      }

      return buf.toString();
   }
}
