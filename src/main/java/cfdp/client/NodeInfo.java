package cfdp.client;

import cfdp.engine.ID;

/**
 * Provide basic node information
 *
 */
public class NodeInfo {

    public ID id;
    /**
     * Stays null unless a host= option sets it.
     */
    public String host;
    public int port;
    public Object ext;
}
