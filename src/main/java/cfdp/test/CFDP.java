/*
 * A test CFDP node that wires an engine manager to UDP PDU input, to keyboard or named-pipe text
 * commands, and to a simulated outgoing link, then drives everything from one loop. run parses
 * options, loads node definitions, builds the filestore, MIB, request parser, link simulator and
 * comm link, and starts daemon input threads that all feed one bounded event queue. It then
 * creates the manager. Each loop pass first drains special requests queued by the user object.
 * Otherwise it cycles the manager and waits on the queue, passing packets to the engine and text
 * to executeUserInput. The engine reaches its collaborators through the Client getters, and a
 * cached clock keeps time reads cheap.
 */
package cfdp.test;

import cfdp.client.DefaultFilestore;
import cfdp.client.Event;
import cfdp.client.Keyboard;
import cfdp.client.Logger;
import cfdp.client.MyFilestoreRequestHandler;
import cfdp.client.MyUser;
import cfdp.client.NodeInfo;
import cfdp.client.NodeUtil;
import cfdp.client.Options;
import cfdp.client.RequestParser;
import cfdp.client.SpecialRequest;
import cfdp.client.UDPInput;
import cfdp.engine.ChecksumAlgorithm;
import cfdp.engine.Client;
import cfdp.engine.Clock;
import cfdp.engine.CommLink;
import cfdp.engine.ConditionCode;
import cfdp.engine.Data;
import cfdp.engine.Engine;
import cfdp.engine.Filestore;
import cfdp.engine.FilestoreRequestHandler;
import cfdp.engine.ID;
import cfdp.engine.MIB;
import cfdp.engine.Manager;
import cfdp.engine.ManagerStatus;
import cfdp.engine.Request;
import cfdp.engine.RequestType;
import cfdp.engine.Subject;
import cfdp.engine.TestSupport;
import cfdp.engine.TransID;
import cfdp.engine.User;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A runnable implementation of {@link cfdp.engine.Client} that can be tested manually or used in automated tests that send a series of UDP packets to it.
 */
public class CFDP implements Client {
    /**
     * Taken from the loaded node definitions, or built as a default node when its id is absent;
     * its id names the pipes and its port is the UDP listening port.
     */
    NodeInfo myNode;
    /**
     * Stays null in console mode, so answer and the main loop check it before use.
     */
    Pipes pipes;
    /**
     * When true, every command is logged before it is executed.
     */
    boolean echo = true;
    Manager manager;
    MyUser user;
    TestMIB mib;
    DefaultFilestore filestore;
    FilestoreRequestHandler fsrHandler;
    /**
     * The outgoing comm link; the main loop clears its pending state before each cycle and asks it
     * whether another cycle is wanted at once.
     */
    TestCommLink pduOutput;
    RequestParser rp;
    String restoreDir;
    /**
     * Built only after the manager exists, so commands that use it work only once run has reached
     * the main loop.
     */
    TestSupport testSupport;
    LinkSim link;
    ChecksumAlgorithm checksumAlgorithm;
    boolean checksumValidationEnabled;

    void println(Object arg) {
        System.out.println(arg);
    }

    /**
     * Derives the time of day from epoch milliseconds by repeated remainder and division, with no
     * zone offset. Example: 3723456 ms gives ms 456, then 3723 s gives ss 3, then 62 min gives mm
     * 2, then 1 h gives hh 1, printed as [01:02:03.456].
     */
    void timestamp(Object arg) {
        long now = System.currentTimeMillis();
        int ms = (int) (now % 1000);
        now /= 1000;
        int ss = (int) (now % 60);
        now /= 60;
        int mm = (int) (now % 60);
        now /= 60;
        int hh = (int) (now % 24);
        System.out.format("\n[%02d:%02d:%02d.%03d] %s\n", hh, mm, ss, ms, arg);
    }

    /**
     * Subject.valueOf needs the exact constant name, so callers upper-case the word first; an
     * unknown name gives a warning and null.
     */
    private Subject getSubject(String s) {
        try {
            return Subject.valueOf(s);
        } catch (IllegalArgumentException e) {
            user.warning("getSubject: " + e);
            return null;
        }
    }

    private void giveDetailedHelp() {
        user.info(
            "\n"
                + "********** Available Commands  **********\n"
                + "   To disable engine messages:     di[sable_messages]\n"
                + "   To enable engine messages:      en[able_messages]\n"
                + "   Get MIB parameter example:      get ackLimit\n"
                + "   To see a list of transactions:  l[ist]\n"
                + "   To see MIB as string:           mib\n"
                + "   To toggle periodic status:      n\n" + "   To reset statistical totals:    reset_totals\n"
                + "   To test engine robustness:      robust?\n" + "   Set MIB parameter example:      set ackLimit 10\n"
                + "   Link Simulator example:         sim success_rate=90\n"
                + "   To see summary engine status:   sum[mary]\n"
                + "   To see trans status once:       v\n"
                + "   To see detailed status          detailed_status ____\n"
                + "                      e.g. detailed_status 23_1\n"
                + "   To set cycles between updates:  update ___\n"
                + "   (50 == sim success_rate=50)   etc\n" + "\n");
    }

    /**
     * Answers a query on the output pipe, or on standard output in console mode, which has no pipes.
     */
    private void answer(String string) {
        if (pipes != null) {
            pipes.send(string);
        } else {
            System.out.print(string);
        }
    }

    /**
     * The input is split on runs of whitespace. The first two words are lower-cased for matching,
     * while the third and fourth keep their case for MIB values and simulator arguments. Input
     * with leading blanks yields an empty first word, which matches no branch and is ignored.
     */
    private void executeUserInput(String user_input) {
        if (echo) {
            Logger.log_i("> %s\n", user_input);
        }
        String[] args = user_input.split("\\s+");
        String arg1 = args.length > 0 ? args[0].toLowerCase() : "";
        String arg2 = args.length > 1 ? args[1].toLowerCase() : "";
        String arg3 = args.length > 2 ? args[2] : "";
        String arg4 = args.length > 3 ? args[3] : "";

        // The order of these tests matters, because several branches match on a prefix only. "e"
        // catches every word starting with e but "en" (enable_messages, tested just before it),
        // and "l" catches every word starting with l. Any exact command placed after a prefix
        // test with the same first letters will never be reached.
        if (arg1.equalsIgnoreCase("Cancelling?")) {
            String string;
            if (testSupport.isATransBeingCanceled()) {
                string = "Yes\n";
            } else {
                string = "No\n";
            }
            answer(string);

        } else if (arg1.equalsIgnoreCase("class+")) {
            // arg2 was lower-cased above and is upper-cased here to match an enum constant.
            Subject subject = getSubject(arg2.toUpperCase());
            if (subject != null) {
                user.enable(subject);
            } else {
                user.warning("unknown subject " + arg2 + "\n");
            }

        } else if (arg1.equalsIgnoreCase("class-")) {
            Subject subject = getSubject(arg2.toUpperCase());
            if (subject != null) {
                user.disable(subject);
            } else {
                user.warning("unknown subject " + arg2 + "\n");
            }

        } else if (arg1.startsWith("en")) {
            user.enable(null);

        } else if (arg1.startsWith("e")) {
            // Reports the clock's mark, read and refresh counters, then ends the process.
            user.info("Bye.\n");
            if (clock != null) {
                clock.report();
            }
            System.exit(0);

        } else if (arg1.startsWith("he") || arg1.equals("?")) {
            giveDetailedHelp();

        } else if (arg1.equalsIgnoreCase("How_many_active_transactions?")) {
            ManagerStatus status = manager.getStatus();
            // Answers one total that counts senders and receivers together; the breakdown goes
            // only to the log.
            int count = status.how_many_senders + status.how_many_receivers;
            answer(String.format("%d\n", count));
            Logger.log_i("result: %d senders; %d receivers\n", status.how_many_senders, status.how_many_receivers);

        } else if (arg1.equalsIgnoreCase("Last_condition_code?")) {
            ConditionCode code = testSupport.lastConditionCode();
            // Rewrites the enum name with only its first letter capitalised, so a name shaped like
            // ABC_DEF is answered as Abc_def. The 100 ms pause comes before the answer is sent.
            String string = code.toString();
            string = string.toLowerCase(Locale.ENGLISH);
            string = string.toUpperCase(Locale.ENGLISH).charAt(0) + string.substring(1) + "\n";
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(string);

        } else if (arg1.equalsIgnoreCase("Last_transaction_abandoned?")) {
            String string;
            if (user.was_last_transaction_abandoned) {
                string = "Yes\n";
            } else {
                string = "No\n";
            }
            answer(string);

        } else if (arg1.startsWith("l")) {
            timestamp("Transactions: " + manager.getListOfTransactions() + "\n");

        } else if (arg1.equalsIgnoreCase("mib")) {
            timestamp("\n\n" + mib.toString() + "\n\n");

        } else if (arg1.equalsIgnoreCase("print")) {
            // Drops the first six characters, the word print and one separator, so "print hello"
            // prints "hello". Input of six characters or fewer prints an empty line.
            String text = user_input.length() > 6 ? user_input.substring(6) : "";
            timestamp("\n\n" + text + "\n\n");

        } else if (arg1.equalsIgnoreCase("robust?")) {
            timestamp("\n\nignoring robust test\n\n");

        } else if (arg1.equalsIgnoreCase("set")) {
            timestamp("Cfdp: set MIB: " + arg2 + " " + arg3);
            // The parameter name arrives lower-cased, while the value keeps its original case.
            mib.setParameter(arg2, arg3);

        } else if (arg1.equalsIgnoreCase("set_trans_seq_num")) {
            try {
                // A non-numeric argument is only logged as invalid input, and the sequence number
                // stays unchanged.
                int number = Integer.parseInt(arg2);
                testSupport.setTransSeqNum(number);
                timestamp("Cfdp: set trans_seq_num to " + number);
            } catch (NumberFormatException e) {
                Logger.log_i("<Invalid_User_Input> (%s)\n", user_input);
            }

        } else if (arg1.equalsIgnoreCase("sim")) {
            // Rebuilds the directive from at most three words joined by single spaces; any words
            // after the fourth are dropped. Example: "sim success_rate=90" passes
            // "success_rate=90".
            String linkSimDirective;
            if (arg3.length() == 0) {
                linkSimDirective = arg2;
            } else if (arg4.length() == 0) {
                linkSimDirective = String.format("%s %s", arg2, arg3);
            } else {
                linkSimDirective = String.format("%s %s %s", arg2, arg3, arg4);
            }
            timestamp("Cfdp: passing '" + linkSimDirective + "' to the Link Simulator");
            link.directive(linkSimDirective);

        } else if (arg1.startsWith("sum")) {
            timestamp(manager.getStatus() + "\n");

        } else if (arg1.startsWith("v")) {
            timestamp("status of transactions\n");
            for (TransID tid : manager.getListOfTransactions()) {
                println(manager.getStatus(tid));
            }

        } else if (arg1.length() > 0) {
            // Any other non-empty input is parsed as an engine request. A parse that succeeds but
            // yields REQ_NONE is not forwarded.
            Request request = new Request();
            if (rp.requestFromString(user_input, request)) {
                if (request.type != RequestType.REQ_NONE) {
                    manager.giveRequest(request);
                }
            } else {
                Logger.log_i("<Invalid_User_Input> (%s)\n", user_input);
            }
        }
    }

    public static void main(String[] args) {
        new CFDP().run(args);
    }

    /**
     * Input threads are daemons, so they never keep the JVM alive after the main loop ends.
     */
    void startDaemon(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        thread.start();
    }

    void run(String[] args) {
        // These defaults are set before parse so command-line options can override them. A parse
        // failure prints the issues, and run still carries on.
        Options options = new Options();
        options.maxrate = 20000;
        options.console = false;
        if (!options.parse(args)) {
            println("unable to parse arguments:");
            for (String issue : options.issues) {
                println(issue);
            }
        }
        if (options.usage) {
            options.showUsage("java cfdp.test.CFDP");
            System.exit(1);
        }

        Map<ID, NodeInfo> nodes = new HashMap<ID, NodeInfo>();
        if (!NodeUtil.load(options.nodeDefs, nodes)) {
            println("unable to load nodes");
            System.exit(1);
        }

        myNode = nodes.get(options.id);
        if (myNode == null) {
            ID id = options.id;
            println("creating default node for " + id);
            myNode = NodeUtil.makeDefaultNode(id);
        }

        filestore = new DefaultFilestore();
        fsrHandler = new MyFilestoreRequestHandler(filestore);
        mib = new TestMIB(myNode.id);
        restoreDir = options.restoreDir;
        checksumAlgorithm = ChecksumAlgorithm.CFDP;
        rp = new RequestParser(this);

        timestamp("CFDP: starting up.");
        // One bounded queue, holding at most 10 events, is shared by the UDP, keyboard and pipe
        // inputs, so all events reach the main thread in arrival order.
        BlockingQueue<Event> queue = new ArrayBlockingQueue<Event>(10);
        link = new LinkSim();
        pduOutput = new TestCommLink(nodes, link, options.maxrate);
        println("CFDP: myID myPort: " + myNode.id + " " + myNode.port);
        UDPInput udp = new UDPInput(queue, myNode.port);
        startDaemon(udp);
        if (options.console) {
            startDaemon(new Keyboard(queue));
        } else {
            println("Cfdp: setting up pipe i/o...");
            pipes = new Pipes(queue);
            // The pipe names come from the node id's string form, so a node whose id prints as 23
            // uses cfdp_23.in and cfdp_23.out.
            String inputPipe = "cfdp_" + myNode.id + ".in";
            String outputPipe = "cfdp_" + myNode.id + ".out";
            pipes.openNamedPipes(inputPipe, outputPipe);
            println("... pipe i/o is set up.");
            startDaemon(pipes);
        }

        // The user object adds special requests here, and the main loop removes them before doing
        // any engine cycling.
        Queue<SpecialRequest> requests = new ArrayDeque<SpecialRequest>(10);
        user = new MyUser(this, requests);
        // Services are set up before the manager is created, and every field that the Client
        // getters return is already assigned by this point.
        cfdp.engine.Services.setUp();
        manager = Engine.createManager(myNode.id, this);
        if (manager == null) {
            println("\ntest CFDP client unable to create manager");
            System.exit(1);
        }
        testSupport = new TestSupport(manager);

        println("\nCFDP: entering the main loop...");
        System.out.flush();
        boolean running = true;
        try {
            while (running) {
                Event event = null;
                SpecialRequest request = null;
                // Marks the cached time stale once per pass, so the first now_ms call in the pass
                // reads the system clock and later calls reuse that value.
                clock.mark();

                // Queued special requests take priority: while any remain, the manager is neither
                // cycled nor the queue polled.
                if (!requests.isEmpty()) {
                    request = requests.remove();
                } else {
                    pduOutput.clearPending();
                    manager.cycle();
                    // A zero wait lets the loop cycle again at once when the comm link asks for
                    // it. Otherwise the loop blocks for up to pollMillis, and a timeout yields
                    // null, which the continue below skips.
                    int interval = pduOutput.wantsCycle() ? 0 : options.pollMillis;
                    event = queue.poll(interval, TimeUnit.MILLISECONDS);
                }

                if (request != null) {
                    if (options.isVerbose()) {
                        Logger.log_i("CFDP: passing %s to the engine\n", request);
                    }
                    user.handleRequest(request, manager);
                } else if (event == null) {
                    continue;
                } else if (event.packet != null) {
                    Data pdu = new Data(event.packet);
                    if (options.isVerbose()) {
                        Logger.log_i("CFDP: passing a pdu to the engine (%d bytes)\n", event.packet.length);
                    }

                    manager.givePDU(pdu);

                } else if (event.command != null) {
                    String command = event.command;
                    if (command.length() > 0) {
                        // In pipe mode, a single dot is sent back before the command runs, ahead
                        // of any answer the command writes.
                        if (pipes != null) {
                            pipes.send(".\n");
                            println("User input (via pipe): " + command);
                        }
                        executeUserInput(command);
                    }
                } else {
                    println("unexpected event: " + event);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the loop and restores the thread's interrupt flag.
            Logger.log_e("test driver exception: %s\n", e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public CommLink getCommLink() {
        return pduOutput;
    }

    @Override
    public Filestore getFilestore() {
        return filestore;
    }

    @Override
    public FilestoreRequestHandler getRequestHandler() {
        return fsrHandler;
    }

    @Override
    public MIB getMIB() {
        return mib;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getRestoreDir() {
        return restoreDir;
    }

    @Override
    public boolean restore(MIB m) {
        // Only a TestMIB replaces the current MIB; any other type is reported as an error and
        // false is returned.
        if (!(m instanceof TestMIB)) {
            user.error("CFDP.restore provided incompatible MIB");
            return false;
        }
        mib = (TestMIB) m;
        return true;
    }

    /**
     * Caches the real time until it is marked stale, to reduce the amount of system overhead.
     */
    static class CustomClock implements Clock {
        /**
         * Starts dirty, so the first read always fetches the system time.
         */
        boolean dirty = true;
        long millis;
        int markCount;
        int readCount;
        int updateCount;

        @Override
        public long now_ms() {
            if (dirty) {
                dirty = false;
                millis = System.currentTimeMillis();
                updateCount++;
            }
            readCount++;
            return millis;
        }

        /**
         * Mark that the time is stale and should be refreshed.
         */
        void mark() {
            dirty = true;
            markCount++;
        }

        void report() {
            Logger.log_i("CustomClock: mark.n=%d read.n=%d update.n=%d\n", markCount, readCount, updateCount);
        }
    }

    /**
     * Initialised with the object, so it exists before run starts, and the exit command's null
     * check always finds it.
     */
    private final CustomClock clock = new CustomClock();

    @Override
    public Clock getClock() {
        return clock;
    }

    @Override
    public ChecksumAlgorithm getEofPduChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    @Override
    public boolean getEofPduChecksumValidationEnabled() {
        return checksumValidationEnabled;
    }

}
