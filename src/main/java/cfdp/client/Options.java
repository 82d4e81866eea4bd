/*
 * Holds a program's command-line settings as public fields with defaults, and fills them from an
 * argument array. parse walks the arguments once. Flags set booleans, and each of the five value
 * options takes the next argument and passes it to setValue. Any other argument is recorded in
 * issues rather than thrown. A caller checks the result of parse before using the fields, and
 * showUsage prints the current field values as the defaults.
 */
package cfdp.client;

import cfdp.engine.ID;

import java.util.ArrayList;
import java.util.List;

/**
 * The command-line options of both programs. The defaults are set here, so a program may change
 * one before parse() and keep it unless the option is given.
 */
public
class Options
{
    public ID id = ID.create(23);
    public String nodeDefs = "cfdp.nodes";
    public int maxrate = 100000;    // bytes per second; 0 would send nothing
    public int pollMillis = 10;
    public String restoreDir;
    public boolean console;
    public boolean usage;
    public List<String> issues = new ArrayList<String>();
    private boolean verbose;

    /**
     * Returns false when an argument is bad; each problem is added to issues.
     */
    public boolean parse(String[] args)
    {
        // A value option always takes args[++i], so its value is never read as an option; e.g.
        // {"-rate", "-verbose"} gives setValue("-rate", "-verbose"), which fails parseInt and adds
        // "bad value for -rate: -verbose" with verbose left false.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.equals("-verbose"))
                verbose = true;
            else if (arg.equals("-console"))
                console = true;
            else if (arg.equals("-usage") || arg.equals("-help"))
                usage = true;
            else if (!arg.equals("-id") && !arg.equals("-nodes") && !arg.equals("-rate")
                && !arg.equals("-poll") && !arg.equals("-restore"))
                issues.add("unknown argument " + arg);
            else if (i + 1 == args.length)
                issues.add("missing value for " + arg);
            else
                setValue(arg, args[++i]);
        } // for
        // issues is never cleared here, so problems left from an earlier call also make this
        // false.
        return issues.isEmpty();
    } // parse

    /**
     * Only parse calls this, and only with one of the five value options, so the final else stands
     * for -restore.
     */
    private void setValue(String option, String value)
    {
        try
        {
            if (option.equals("-id"))
            {
                ID parsed = NodeUtil.makeID(value);
                if (parsed == null)
                    issues.add("bad entity ID " + value);
                else
                    id = parsed;
            }
            else if (option.equals("-nodes"))
                nodeDefs = value;
            else if (option.equals("-rate"))
                maxrate = Integer.parseInt(value);
            else if (option.equals("-poll"))
                pollMillis = Integer.parseInt(value);
            else
                restoreDir = value;
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException, or an ID element outside 0-255
            issues.add("bad value for " + option + ": " + value);
        }
    } // setValue

    public boolean isVerbose()
    {
        return verbose;
    }

    public void showUsage(String programName)
    {
        // The defaults shown are the fields' values at call time, so a value already set by the
        // program or by parse appears as the default.
        Logger.log_i("usage: " + programName + " [options]\n" +
"   -id N          entity ID of this node, e.g. 23 or 1.2 (default " + id + ")\n" +
"   -nodes FILE    node definitions file (default " + nodeDefs + ")\n" +
"   -rate BYTES    bytes per second sent on the link (default " + maxrate + ")\n" +
"   -poll MILLIS   how long to wait for input between engine cycles (default " + pollMillis + ")\n" +
"   -restore DIR   restore the state saved in DIR\n" +
"   -verbose       report each PDU and request given to the engine\n" +
"   -console       read commands from the keyboard (test harness; it uses pipes otherwise)\n" +
"   -usage, -help  show this text\n");
    } // showUsage

} // Options
