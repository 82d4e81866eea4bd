/*
 * Reads standard input line by line on its own thread and puts each line on the shared queue as a
 * command Event, blocking while the queue is full. End of input stops the loop; an IOException or
 * an interrupt is logged and exits the whole process.
 */
package cfdp.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;

public
class Keyboard implements Runnable
{
    private final BlockingQueue<Event> queue;
    /**
     * Volatile so a close from another thread is seen, though only after the blocking readLine
     * returns.
     */
    private volatile boolean done;

    public Keyboard(BlockingQueue<Event> queue)
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Exception bomb = null;
        try
        {
            while (!done)
            {
                String line = reader.readLine();
                if (line != null)
                {
                    Event event = new Event(line);
                    queue.put(event);
                }
                else
                {
                    System.out.println("Keyboard.Reader got null");
                    done = true;
                }
            } // while
        }
        catch (IOException e)
        {
            bomb = e;
        }
        catch (InterruptedException e)
        {
            bomb = e;
            Thread.currentThread().interrupt();
        }
        if (bomb != null)
        {
            Logger.log_e("Keyboard thread exception: %s\n", bomb.toString());
            System.exit(1);
        }
    } // run()

    void close()
    {
        done = true;
    }

} // Keyboard
