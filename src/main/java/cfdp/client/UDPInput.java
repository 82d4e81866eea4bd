package cfdp.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * Reads the PDUs that arrive as UDP datagrams on this node's port (on localhost) and puts each
 * one on the event queue.
 */
public
class UDPInput implements Runnable
{
    private final BlockingQueue<Event> queue;
    private final int port;

    public UDPInput(BlockingQueue<Event> queue, int port)
    {
        this.queue = queue;
        this.port = port;
    }

    @Override
    public void run()
    {
        Exception bomb = null;
        // Bound to localhost only. try-with-resources closes the socket whichever exception ends
        // the loop.
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("localhost")))
        {
            // room for a whole second's burst from the sender (MyCommLink sends up to its rate at once)
            socket.setReceiveBufferSize(1 << 22);
            // 65536 bytes is larger than any UDP payload, so no datagram is cut short.
            byte[] buffer = new byte[65536];
            while (true)
            {
                // A new packet each time restores the full buffer length. The data is copied
                // because buffer is reused for the next datagram.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                queue.put(new Event(Arrays.copyOf(packet.getData(), packet.getLength())));
            } // while
        }
        catch (IOException e)
        {
            bomb = e;
        }
        catch (InterruptedException e)
        {
            bomb = e;
            // Keeps the interrupt status set for the code that follows.
            Thread.currentThread().interrupt();
        }
        // Either failure ends the whole program, since no PDU can be received without this thread.
        Logger.log_e("UDPInput thread exception (port %d): %s\n", port, bomb.toString());
        System.exit(1);
    } // run()

} // UDPInput
