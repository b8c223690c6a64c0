/*
 * Measures throughput and formats time intervals. A TPS instance turns start and finish times in
 * milliseconds plus a transaction count into elapsed seconds and transactions per second. The
 * static helpers render date pairs as labelled text, as CSV fields for spreadsheets, or as seconds
 * counted from the 1960 SAS epoch.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TPS
{
  public static String sepcolon = ":"; 
  public static String strdelim = " ";
  
  public long count = 0;
  
  /**
   * Derived by refresh: elapsedtime in seconds and tps in transactions per second.
   */
  public double elapsedtime = 0;
  public double tps = 0;
  
  private long start = 0;
  private long finish = 0;
  
  
  public TPS( long startTime, long finishTime, long tranCount )
  {
    start = startTime;
    finish = finishTime;
    count = tranCount;
    refresh();
  }

  /**
   * A finish of 0 means the interval is still open, so the current time is used. Example: start
   * 1000, finish 3500 and count 50 give 2.5 s and 20.0 tps. When elapsed time is zero or negative,
   * tps keeps its previous value, which starts at 0.
   */
  public void refresh()
  {
    long f = 0;
    if( finish == 0 )
      f = System.currentTimeMillis();
    else
      f = finish;
    elapsedtime = (f - start) / 1000.00;
    if( elapsedtime > 0 )
      tps = count /elapsedtime;
  }
  
  public Double roundTwoDecimals(double d) 
  {
    // Locale.ROOT forces '.' as the decimal separator, so Double.valueOf can parse the formatted
    // text; under a comma locale the parse would fail. Example: 3.14159 becomes 3.14.
    DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    return Double.valueOf(twoDForm.format(d));
  }
  
  /**
   * Any null date is left out. The delimiter follows the start part even when no finish part comes
   * after it.
   */
  public static String toIntervalString( Date s, Date f )
  {
    SimpleDateFormat dt = new SimpleDateFormat( Constants.dateformatstr );
    StringBuilder sb = new StringBuilder();
    if( s != null )
    {
      sb.append( "start" ).append( sepcolon ).append( dt.format(s) );
      sb.append( strdelim );
    }
    if( f != null )
      sb.append( "finish" ).append( sepcolon ).append( dt.format(f) );
    return sb.toString();
  }
  
  /**
   * A null date or a non-positive time yields an empty string. The offset 3.156192E11 ms is
   * 315619200 s, the 3653 days from 1960 to 1970. Example: 1000 ms becomes 315619201.00.
   */
  public static String toSASDate( Date dat )
  {
    DecimalFormat FORMAT_Z13_2 = new DecimalFormat( Constants.strFORMAT_Z13_2 );
    StringBuilder sb = new StringBuilder();
    double d = 0;
    if( dat != null )
       d = dat.getTime();
     if( d > 0 )
     {
       // shift from the 1970 epoch to the SAS 1960 epoch (ms), then to seconds
       d += 3.156192E11;
       d = d / 1000.0;
       sb.append( FORMAT_Z13_2.format(d) );
     }
     return sb.toString();
  }
  /**
   * Always emits two trailing commas, so a null date leaves an empty field and the column
   * positions are kept.
   */
  public static String toIntervalCSVforExcel( Date s, Date f )
  {
    SimpleDateFormat exceldt = new SimpleDateFormat( Constants.excelformatstr );
    StringBuilder sb = new StringBuilder();
    if( s != null )
      sb.append( exceldt.format(s) );
    sb.append( "," );
    if( f != null )
      sb.append( exceldt.format(f) );
    sb.append( "," );
    return sb.toString();
  }
  
  /**
   * Zero or negative times leave their field blank but keep the comma. Example: (0, 1000) gives
   * ",0315619201.00,".
   */
  public static String toIntervalCSVforSAS( double start, double finish )
  {
    DecimalFormat FORMAT_Z13_2 = new DecimalFormat( "0000000000.00" );
    StringBuilder sb = new StringBuilder();
    if( start > 0 )
    {
      double sasSecs = (start + 3.156192E11) / 1000.0;
      sb.append( FORMAT_Z13_2.format(sasSecs) );
    }
    sb.append( "," );
    if( finish > 0 )
    {
      double sasSecs = (finish + 3.156192E11) / 1000.0;
      sb.append( FORMAT_Z13_2.format(sasSecs) );
    }
    sb.append( "," );
    return sb.toString();
  }
  
   
  /**
   * A null date becomes 0 and therefore a blank field in the delegated overload.
   */
  public static String toIntervalCSVforSAS( Date s, Date f )
  {
    double st = 0;
    double ft = 0;
    if( s != null )
      st = s.getTime();
    if( f != null )
      ft = f.getTime();
    return toIntervalCSVforSAS( st, ft );
  }

  /**
   * Prints "TPS:0" when nothing was counted or no time elapsed; otherwise, for the example above,
   * "TPS:20.0 50/2.5sec".
   */
  @Override
  public String toString() 
  {
    StringBuilder sb = new StringBuilder() ;
    sb.append("TPS:" );
    if( count == 0 || elapsedtime == 0 )
      sb.append( "0" );
    else
      sb.append( roundTwoDecimals( tps ) + " " + count + "/" + roundTwoDecimals( elapsedtime ) + "sec" );
    return sb.toString();
  }

}
