/*
 * Runs a command-line CFDP node: it builds the filestore, MIB, user, UDP link and engine Manager,
 * then drives them from one loop on the main thread. Two daemon threads, one reading the keyboard
 * and one reading UDP, feed a shared bounded queue of Events. Each pass of the loop either hands
 * one pending special request from the user deque to the engine, or cycles the Manager and waits
 * briefly for a queued event. Packets go to the Manager as PDUs; text lines are handled as local
 * commands or parsed into engine Requests. As the engine's Client, the object hands out the
 * collaborators that run assigns before the Manager is created.
 */
package cfdp.client;

import cfdp.engine.ChecksumAlgorithm;
import cfdp.engine.Client;
import cfdp.engine.Clock;
import cfdp.engine.CommLink;
import cfdp.engine.Data;
import cfdp.engine.Engine;
import cfdp.engine.Filestore;
import cfdp.engine.FilestoreRequestHandler;
import cfdp.engine.ID;
import cfdp.engine.MIB;
import cfdp.engine.Manager;
import cfdp.engine.Request;
import cfdp.engine.RequestType;
import cfdp.engine.Subject;
import cfdp.engine.TimerType;
import cfdp.engine.TransID;
import cfdp.engine.TransStatus;
import cfdp.engine.User;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public
class CFDP implements Client
{
    Manager manager;
    RequestParser rp;
    NodeInfo myNode;
    boolean echo;
    boolean done;
    MyMIB mib;
    MyUser user;
    DefaultFilestore filestore;
    MyFilestoreRequestHandler fsrHandler;
    MyCommLink pduOutput;
    String restoreDir;
    ChecksumAlgorithm checksumAlgorithm;
    boolean checksumValidationEnabled;

    /**
     * Logs the object's text plus a newline at INFO level; o must be non-null because toString is
     * called on it.
     */
    void println(Object o)
    {
        Logger.log_i(o.toString() + '\n');
    } // println

    private void giveDetailedHelp()
    {
        user.info(
"\n********** Example of each available command  **********" +
"\n   abandon 23:101" +
"\n   abandon all         (abandon all transactions)" +
"\n   cancel 24:1" +
"\n   cancel all" +
"\n   exit   (exit this program)" +
"\n   freeze all  (freeze all transactions)" +
"\n   list   (show the trans-ID of each active transaction)" +
"\n   mib    (show the MIB parameter settings)" +
"\n   put f1 24      (send file f1 to '24'; save as f1)" +
"\n   put f1 24 f2   (send file f1 to '24'; save as f2)" +
"\n   put -class1 f1 24      (use Service Class 1)" +
"\n   resume 23:88" +
"\n   resume all" +
"\n   save <dir>" +
"\n   status   (show the engine's status)" +
"\n   suspend 23:2" +
"\n   suspend all" +
"\n   thaw all  (thaw all transactions)" +
"\n\n");

    } // giveDetailedHelp

    /**
     * Keeps at most the first three whitespace-separated tokens, joined by single spaces, and ends
     * with "." if every token was kept or "..." otherwise; for example "0-10 20-30 40-50 60-70"
     * gives "0-10 20-30 40-50..." and "0-10" gives "0-10.".
     */
    private String first3Gaps(String input)
    {
        // The literal "(no gaps)" is passed through unchanged, without a trailing period.
        if (input.equals("(no gaps)"))
            return input;
        String[] args = input.split("\\s+");
        StringBuilder sb = new StringBuilder();
        int appended = 0;
        for (String s : args)
        {
            if (appended > 0) sb.append(' ');
            sb.append(s);
            if (++appended == 3)
                break;
        } // for
        if (appended == args.length)
            sb.append('.');
        else
            sb.append("...");
        return sb.toString();
    }

    /**
     * Builds one status line: the transaction ID and role, then either the final outcome or
     * role-specific progress; a null status gives "?".
     */
    private String transStatusToString(TransStatus ts)
    {
        StringBuilder sb = new StringBuilder();
        if (ts == null)
            return "?";
        sb.append(ts.getTransID()).append(' ').append(ts.getRole()).append(' ');
        // A finished transaction reports only its outcome; abandonment is checked before
        // cancellation, so a transaction flagged as both reads "Abandoned.".
        if (ts.isFinished())
        {
            if (ts.isAbandoned())
                sb.append("Abandoned.");
            else if (ts.isCancelled())
                sb.append("Cancelled.");
            else
                sb.append("Finished successfully.");
            return sb.toString();
        }
        if (ts.isFrozen()) sb.append("Frozen.  ");
        if (ts.isSuspended()) sb.append("Suspended.  ");
        switch (ts.getRole())
        {
            case CLASS_1_SENDER:
                // Equal byte count and file size means everything was sent; the percentage branch
                // needs a positive size, which keeps a zero size out of the division.
                if (ts.getBytesTransferred() == ts.getFileSize())
                {
                    sb.append("Whole file has been sent.  ");
                }
                else if (ts.getFileSize() > 0)
                {
                    // The float result is truncated, not rounded: 999 of 1000 bytes is 99.9, shown
                    // as 99%.
                    float temp = (ts.getBytesTransferred() * 100f) / ts.getFileSize();
                    int percentage = (int) temp;
                    sb.append("Transmission is ").append(percentage);
                    sb.append("% complete.");
                }
                break;

            case CLASS_2_SENDER:
                if (ts.getBytesTransferred() == ts.getFileSize())
                {
                    sb.append("Whole file has been sent.  ");
                    // With the whole file sent, a running ACK timer shows the retry cycle and the
                    // seconds left; otherwise phase 3 is reported as gap filling.
                    if (ts.getTimerType() == TimerType.ACK_TIMER)
                    {
                        sb.append("Waiting for Ack-EOF; ");
                        sb.append("cycle #").append(ts.getAttempts());
                        sb.append("; ");
                        sb.append(ts.getSecsLeft()).append(" seconds left.");
                    }
                    else if (ts.getPhase() == 3)
                    {
                        sb.append("Filling in gaps...");
                    }
                }
                else if (ts.getFileSize() > 0)
                {
                    float temp = (ts.getBytesTransferred() * 100f) / ts.getFileSize();
                    int percentage = (int) temp;
                    sb.append("Initial transmission is ").append(percentage);
                    sb.append("% complete.");
                }
                break;

            case CLASS_1_RECEIVER:
                if (ts.getBytesTransferred() == ts.getFileSize())
                {
                    sb.append("Whole file has been received.  ");
                }
                else if (ts.getFileSize() > 0)
                {
                    float temp = (ts.getBytesTransferred() * 100f) / ts.getFileSize();
                    int percentage = (int) temp;
                    sb.append("Have received ").append(percentage);
                    sb.append("% of the file.");
                }
                break;

            case CLASS_2_RECEIVER:
                if (ts.getBytesTransferred() == ts.getFileSize())
                {
                    sb.append("Whole file has been received.  ");
                    if (ts.getTimerType() == TimerType.ACK_TIMER)
                    {
                        sb.append("Waiting for Ack-Fin; ");
                        sb.append("cycle #").append(ts.getAttempts());
                        sb.append("; ");
                        sb.append(ts.getSecsLeft()).append(" seconds left.");
                    }
                }
                else if (ts.getFileSize() > 0)
                {
                    float temp = (ts.getBytesTransferred() * 100f) / ts.getFileSize();
                    int percentage = (int) temp;
                    sb.append("Have received ").append(percentage);
                    sb.append("% of the file.  ");
                    // A running NAK timer adds its cycle and countdown; the gap list is always
                    // appended, cut to three entries by first3Gaps.
                    if (ts.getTimerType() == TimerType.NAK_TIMER)
                    {
                        sb.append("Nak cycle #").append(ts.getAttempts()).append("; ");
                        sb.append(ts.getSecsLeft()).append(" seconds left.  ");
                    }
                    sb.append("Gaps: ");
                    sb.append(first3Gaps(ts.getListOfGaps()));
                }
                break;

            default:
                sb.append("?");
        } // switch
        return sb.toString();
    } // transStatusToString

    /**
     * Dispatches on the first word, lowercased: words starting with 'e', 'h' or 'l' match by
     * prefix, so "e", "exit" and any other word beginning with 'e' all end the program, while
     * "mib" and "status" must match exactly.
     */
    private void executeUserInput(String user_input)
    {
        if (echo && user_input.length() > 0)
            Logger.log_i("> %s\n", user_input);

        // A line that begins with whitespace splits into an empty first word, so arg1 is "" and no
        // branch below acts on it.
        String[] args = user_input.split("\\s+");

        String arg1 = (args.length > 0) ? args[0].toLowerCase() : "";
        String arg2 = (args.length > 1) ? args[1] : "";

        if (arg1.startsWith("e"))
        {
            user.info("Bye.\n");
            done = true;
        }
        else if (arg1.startsWith("h") || arg1.equals("?"))
        {
            giveDetailedHelp();
        }
        else if (arg1.startsWith("l"))
        {
            println("Transactions: " + manager.getListOfTransactions() + "\n");
        }
        else if (arg1.equals("mib"))
        {
            println("MIB:\n" + mib.toString());
        }
        else if (arg1.equals("status") || arg1.equals("??"))
        {
            // Prints the engine-wide status, then one line per active transaction.
            println(manager.getStatus());
            for (TransID t : manager.getListOfTransactions())
            {
                TransStatus transStatus = manager.getStatus(t);
                println(transStatusToString(transStatus));
            } // for
            Logger.log_l("");
        }
        else if (arg1.equalsIgnoreCase("class+"))
        {
            // The second word is uppercased and looked up as a Subject constant; an unknown name
            // only produces a warning.
            Subject subject = getSubject(arg2.toUpperCase());
            if (subject != null)
                user.enable(subject);
            else
                user.warning("unknown subject " + arg2 + "\n");
        }
        else if (arg1.equalsIgnoreCase("class-"))
        {
            Subject subject = getSubject(arg2.toUpperCase());
            if (subject != null)
                user.disable(subject);
            else
                user.warning("unknown subject " + arg2 + "\n");
        }
        else if (arg1.length() > 0)
        {
            // Any other non-empty word goes to the parser with the whole line; a successful parse
            // that yields REQ_NONE is silently not passed on.
            Request request = new Request();
            if (rp.requestFromString(user_input, request))
            {
                if (request.type != RequestType.REQ_NONE)
                    manager.giveRequest(request);
            }
            else
            {
                Logger.log_i("<Invalid_User_Input> (%s)\n", user_input);
                Logger.log_i("To see a list of available directives, enter 'help'\n");
            }
        } // else
    } // executeUserInput

    /**
     * Turns the enum's IllegalArgumentException for an unknown name into a null return.
     */
    Subject getSubject(String s)
    {
        try
        {
            return Subject.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    } // getSubject

    public static void
    main(String[] args)
    {
        new CFDP().run(args);
    }

    void
    startDaemon(Runnable r)
    {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        thread.start();
    } // startDaemon

    void
    run(String[] args)
    {
        Options options = new Options();
        // A parse failure is only reported; startup goes on unless the usage flag is set.
        if (!options.parse(args))
        {
            Logger.log_w("unable to parse arguments:\n");
            for (String issue: options.issues)
            {
                println(issue);
            }
        }

        if (options.usage)
        {
            options.showUsage("java cfdp.client.CFDP");
            System.exit(1);
        }

        boolean verbose = options.isVerbose();

        /*
         * Load the node definitions
         */
        Map<ID, NodeInfo> nodes = new HashMap<ID, NodeInfo>();
        if (!NodeUtil.load(options.nodeDefs, nodes))
        {
            println("unable to load nodes");
            System.exit(1);
        }

        /*
         * my node
         */
        myNode = nodes.get(options.id);
        // When the requested ID has no node definition, a node is made on the fly with port
        // BASE_PORT plus the ID's last element, so an ID ending in 5 gets BASE_PORT + 5.
        if (myNode == null)
        {
            // no node definition supplied; improvise...
            ID id = options.id;
            println("creating default node for " + id);
            myNode = new NodeInfo();
            myNode.id = id;
            myNode.port = NodeUtil.BASE_PORT + id.get(id.getLength() - 1);
        }
        println("CFDP: starting up as node " + myNode.id +
            " on port " + myNode.port);

        /*
         * the filestore and the MIB
         */
        filestore = new DefaultFilestore();
        fsrHandler = new MyFilestoreRequestHandler(filestore);
        mib = new MyMIB(myNode.id);

        /*
         * misc.
         */
        restoreDir = options.restoreDir;
        checksumAlgorithm = ChecksumAlgorithm.CFDP;
        rp = new RequestParser(this);

        // Both input threads share this queue of capacity 10; the keyboard thread blocks in put
        // while it is full.
        BlockingQueue<Event> queue = new ArrayBlockingQueue<Event>(10);
        startDaemon(new Keyboard(queue));

        /*
         * 'user' is a MyUser
         */
        Queue<SpecialRequest> requests = new ArrayDeque<SpecialRequest>(10);
        user = new MyUser(this, requests);

        /*
         * Start the input UDP thread.
         */
        startDaemon(new UDPInput(queue, myNode.port));

        /*
         * The outgoing PDUs, and the list of configured nodes.
         */
        pduOutput = new MyCommLink(nodes, options.maxrate);

        /*
         * Line up a Manager for this client.
         */
        cfdp.engine.Services.setUp();
        manager = Engine.createManager(myNode.id, this);
        // Without a Manager the loop cannot run, so the program exits.
        if (manager == null)
        {
            println("\nexample CFDP client unable to create manager");
            System.exit(1);
        }
        // The user needs the Manager before the loop starts passing it special requests.
        user.setManager(manager);

        Logger.log_i("CFDP: entering the main loop...\n");
        try
        {
            while (!done)
            {
                Event event = null;
                SpecialRequest request = null;

                // While special requests are pending the Manager is not cycled and the event queue
                // is not polled; one request is handled per pass.
                if (!requests.isEmpty())
                {
                    request = requests.remove();
                }
                else
                {
                    // Pending output is cleared before each cycle; if the link then wants another
                    // cycle, the poll uses a zero timeout and returns at once, otherwise it waits
                    // up to pollMillis for input.
                    pduOutput.clearPending();
                    manager.cycle();
                    int interval = (pduOutput.wantsCycle()) ? 0 : options.pollMillis;
                    event = queue.poll(interval, TimeUnit.MILLISECONDS);
                }

                if (request != null)
                {
                    if (verbose)
                    {
                        Logger.log_i("CFDP: passing %s to the engine\n",
                            request);
                    }
                    user.handleRequest(request, manager);
                }
                else if (event == null)
                {
                    // A timed-out poll returns null, so the loop simply starts another pass.
                    continue;
                }
                else if (event.packet != null)
                {
                    Data pdu = new Data(event.packet);
                    if (verbose)
                    {
                        Logger.log_i("CFDP: passing a pdu to the engine (%d bytes)\n",
                            event.packet.length);
                    }
                    manager.givePDU(pdu);
                }
                else if (event.command != null)
                {
                    String command = event.command;
                    if (command.length() > 0)
                        executeUserInput(command);
                }
                else
                {
                    // An event with neither a packet nor a command ends the loop.
                    println("unexpected event: " + event);
                    done = true;
                }
            }
        }
        catch (InterruptedException e)
        {
            Logger.log_e("CFDP driver exception: %s\n", e);
            Thread.currentThread().interrupt();
        }
    } // run

    @Override
    public CommLink
    getCommLink()
    {
        return pduOutput;
    }

    @Override
    public Filestore
    getFilestore()
    {
        return filestore;
    }

    @Override
    public MIB
    getMIB()
    {
        return mib;
    }

    @Override
    public User
    getUser()
    {
        return user;
    }

    @Override
    public String
    getRestoreDir()
    {
        return restoreDir;
    }

    @Override
    public boolean
    restore(MIB m)
    {
        // Only a MyMIB can replace the current MIB; anything else is reported and the current MIB
        // is kept.
        if (!(m instanceof MyMIB))
        {
            user.error("MyClient.restore provided incompatible MIB");
            return false;
        }
        mib = (MyMIB)m;
        return true;
    }

    @Override
    public FilestoreRequestHandler
    getRequestHandler()
    {
        return fsrHandler;
    }

    @Override
    public Clock
    getClock()
    {
        return null;
    }

    @Override
    public ChecksumAlgorithm
    getEofPduChecksumAlgorithm()
    {
        return checksumAlgorithm;
    }

    @Override
    public boolean
    getEofPduChecksumValidationEnabled()
    {
        return checksumValidationEnabled;
    }
}
