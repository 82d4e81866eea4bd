package cfdp.client;

import cfdp.engine.CommLink;
import cfdp.engine.Data;
import cfdp.engine.ID;
import cfdp.engine.PDUType;
import cfdp.engine.TransID;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Comm Link manages communication with partner nodes.
 * Protocol Data Units (PDUs) are sent as UDP datagrams.
 * 
 */
public class MyCommLink implements CommLink {

    /**
     * Looked up by partner ID on every open and send; a partner absent from this map cannot be
     * opened, and sending to one exits the process.
     */
    private final Map<ID, NodeInfo> nodes;

    // Optional attribute for NodeInfo class
    static class NodeExtension {
        DatagramSocket socket;
        InetAddress address;
    }

    /**
     * Start of the current one-second window used by ready() to meter bytes; reset only inside
     * ready().
     */
    private long baseMillisecCount = System.currentTimeMillis(); // capture current time (could be anytime)
    /**
     * Bytes sent since the window began; send() adds to it and ready() zeroes it once more than
     * 1000 ms have passed.
     */
    private int bytesReleased = 0;
    private long maxDataRate = 0L;

    private final boolean showSignalChanges = false;
    private boolean isSignalGreen = false;

    
    private boolean pending = false;
    
    
    private double reliability = 1.0;
    private final boolean showDrops = false;

	public static void println(Object o) {
		Logger.log_l(o.toString());
    }	
    
    /**
     * maxDataRate is bytes per second; with 0, ready() never returns true, so nothing is ever
     * released.
     */
    public MyCommLink(Map<ID, NodeInfo> nodes, int maxDataRate) {

        this.nodes = nodes;
        this.maxDataRate = maxDataRate;     // max number of bytes that can be sent per second
    }

    @Override
    public boolean open(ID partner_id) {
        NodeInfo info = nodes.get(partner_id);
        if (info == null) {
            println("DefaultCommLink.open: unknown node " + partner_id);
            return false;
        }
        // A partner that already has an extension is treated as open, so a second open reuses the
        // same socket and address.
        if (info.ext != null) {
            return true;
        }
        NodeExtension extra = new NodeExtension();

        try {
            extra.socket = new DatagramSocket();
        } catch (SocketException e) {
            println("DefaultCommLink: SocketException!");
            return false;
        }
        try {
            String name = info.host == null ? "localhost" : info.host;
            extra.address = InetAddress.getByName(name);
            // Attached only once socket and address exist, so a failed open is tried again.
            info.ext = extra;

            return true;
        } catch (UnknownHostException e) {
            extra.socket.close();
            println("DefaultCommLink: UnknownHostException!");
            return false;
        }
    }

    /**
     * Clears the flag that ready() sets when it allows sending.
     * 
     */
    public void clearPending() {
        this.pending = false;
    }
    
    public boolean wantsCycle() {
        return this.pending;
    }    
    
    
    
    @Override
    public boolean ready(PDUType pdu_type, TransID trans_id, ID partner_id) {
        // return true if a PDU of type pdu_type with transaction ID trans_id can be sent to partner with ID partner_id
    	
        long millisecCount = System.currentTimeMillis();        
        long delta = millisecCount - baseMillisecCount;     // get time change from last time stamp
        // Example: with maxDataRate 1000, sending three 400-byte PDUs gives 1200 bytes; ready()
        // then refuses until more than a second has passed since the window began.
        if (delta > 1000L) {      // is it more than 1 second?
            bytesReleased = 0;                  // reset the data rate counter
            baseMillisecCount = millisecCount;  // set the new time base
        } 
        // The check comes before the send, so one PDU can exceed the budget; the window only stops
        // further PDUs.
        if (bytesReleased < maxDataRate) {      // can we release data?       
            if (showSignalChanges && !isSignalGreen) {
            }      
            isSignalGreen = true;
            if (!pending) {
                // Latched until clearPending(); wantsCycle() reports it so the caller knows
                // sending was allowed at least once.
                pending = true;
            }
            return true;    // yes, hit the green light   
        }
        if (showSignalChanges && isSignalGreen) {
        }
        isSignalGreen = false;      
  
        return false;   // no, hit the red light   
    }

    void setReliability(double value) {
        this.reliability = value;
    }
    
    @Override
    public void send(TransID trans, ID partner_id, Data pdu) {
        NodeInfo node = nodes.get(partner_id);
        if (node == null) {
            println("node disappeared?!");
            System.exit(1);
        }
        NodeExtension extra = (NodeExtension) node.ext;
        // Drops are simulated here: with reliability 0.9, about one PDU in ten returns without
        // being sent and without being counted against the data rate.
        if (reliability < 1.0) {
            double r = Math.random();
            if (r > reliability) {
                if (showDrops) {
                }
                return;
            }
        }
        byte[] buffer = pdu.get();
        // Counted before the socket send, so a failed send still uses up the budget, though the
        // process then exits anyway.
        bytesReleased += buffer.length;
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, extra.address, node.port);
        try {
            extra.socket.send(packet);
        } catch (IOException e) {
            println("DefaultCommLink: IOException!");
            System.exit(1);
        }
    }
}
