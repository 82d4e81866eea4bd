package cfdp.client;

/*
 * A variant record for messages passed through the event queue.
 */
public
class Event 
{
    /**
     * Each constructor sets exactly one field. An Event with neither set reports "unknown" and
     * stops the main loop.
     */
    public byte[] packet;
    public String command;

    public Event(byte[] p)
    {
        packet = p;
    }

    public Event(String s)
    {
        command = s;
    }

    @Override
    public String toString()
    {
        if (packet != null) return "packet";
        else if (command != null) return "command";
        else return "unknown";
    } // toString()

} // Event
