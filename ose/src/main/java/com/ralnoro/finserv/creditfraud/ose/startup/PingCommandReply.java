/*
 * Holds the status reported for a ping: listening, running and stopping flags, server host, port
 * and name, queue names and the trace flag. toCSV writes the values as nine comma-separated fields
 * and fromCSV reads them back in the same order.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

public class PingCommandReply {
    /**
     * Synchronized on the class. isrunning is copied only when the connector has a processor
     * context, so it stays false otherwise. All other fields keep their defaults.
     */
    public static synchronized PingCommandReply create(OseConnector ose) {
        PingCommandReply stats = new PingCommandReply();
        if( ose.getProcessorContext()!=null) {
            stats.isrunning= ose.isRunning();
        }
        return stats;
    }
    /**
     * Reads back a reply written by toCSV(), in the same field order.
     */
    public static PingCommandReply fromCSV(org.apache.log4j.Logger log, String csv) {
        PingCommandReply r = new PingCommandReply();
        // The -1 limit keeps trailing empty fields, so a reply ending in a comma still counts
        // every position. For example, "a,b," splits into three values.
        String[] v = csv.trim().split(",", -1);
        // With fewer than nine fields, a reply holding only the defaults is returned after a
        // warning.
        if (v.length < 9) {
            log.warn("unexpected ping reply :" + csv + ":");
            return r;
        }
        r.islistening = Boolean.parseBoolean(v[0]);
        r.isrunning = Boolean.parseBoolean(v[1]);
        // toCSV writes a null host as the text "null", so that text maps back to null here. The
        // same applies to serverName below.
        r.serverHostName = "null".equals(v[2]) ? null : v[2];
        try {
            // An unparsable port is logged and leaves serverPort at 0.
            r.serverPort = Integer.parseInt(v[3]);
        } catch (NumberFormatException e) {
            log.warn("unexpected port in ping reply :" + v[3] + ":");
        }
        r.agsQueue = v[4];
        r.rejectQueue = v[5];
        r.isstopping = Boolean.parseBoolean(v[6]);
        r.serverName = "null".equals(v[7]) ? null : v[7];
        r.istrace = Boolean.parseBoolean(v[8]);
        return r;
    }
    public String agsQueue = "noAGSQ";
    public boolean islistening = true;
    public boolean isrunning = false;
    public boolean isstopping = false;
    
    public String rejectQueue = "norejectQ";
    public String serverHostName;
    public int serverPort;

    public String serverName;
    boolean istrace = false;
    
    public boolean isRunning() {
        return isrunning;
    }
    
    public String toCSV() {
        return toString(false);
    }
    
    @Override
    public String toString() {
        return toString(true);
        
    }
    /**
     * The field order must match the indices used in fromCSV. With names the output gains labels
     * such as " isrunning=", so only the unnamed form can be parsed back.
     */
    public String toString(boolean withNames) {
        StringBuilder sb = new StringBuilder();
        if( withNames ) sb.append(" islistening=");
        sb.append(islistening);
        sb.append(",");
        if( withNames ) sb.append(" isrunning=");
        sb.append(isRunning());
        sb.append(",");
        
        if( withNames ) sb.append(" host=");
        sb.append(serverHostName);
        sb.append(",");
        
        if( withNames ) sb.append(" port=");
        sb.append(serverPort);
        sb.append(",");

        
        if( withNames ) sb.append(" agsQ=");
        sb.append(agsQueue);
        sb.append(",");
        
        if( withNames ) sb.append(" rejectQ=");
        sb.append(rejectQueue);
        sb.append(",");

        if( withNames ) sb.append(" isstopping=");
        sb.append(isstopping);
        sb.append(",");

        if( withNames ) sb.append(" server=");
        sb.append(serverName);
        sb.append(",");

        if( withNames ) sb.append(" trace=");
        sb.append(istrace);
        return sb.toString();
    }

}
