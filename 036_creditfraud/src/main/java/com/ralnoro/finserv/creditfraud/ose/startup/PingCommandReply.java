package com.ralnoro.finserv.creditfraud.ose.startup;

/**
 * A status snapshot for a ping reply. toString gives named fields, and toCSV gives the same values
 * in the same order without names.
 */
public class PingCommandReply {
    /**
     * isrunning is read from the connector only when it has a processor context; otherwise it
     * stays false. The method is synchronized on the class, so concurrent creates run one at a
     * time.
     */
    public static synchronized PingCommandReply create(OseConnector ose) {
        PingCommandReply stats = new PingCommandReply();
        if( ose.getProcessorContext()!=null) {
            stats.isrunning= ose.isRunning();
        }
        return stats;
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
     * The field order is fixed, and changing it changes the CSV columns. A null host or server
     * prints as "null". A fresh instance gives
     * "true,false,null,0,noAGSQ,norejectQ,false,null,false".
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
