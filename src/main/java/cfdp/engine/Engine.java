package cfdp.engine;

/**
 * Creates the engine for a client.
 */
public class Engine {

    /**
     * The Manager for the entity with the given ID: the engine's log goes to the client's User,
     * its timers use the client's Clock (when it has one), and its state is restored from the
     * client's restore directory (when it has one).
     */
    public static Manager createManager(ID id, Client client) {
        DefaultManager manager = new DefaultManager(id, client);
        // Set up before the restore below, so the restore's messages go to the user.
        new Logger(client.getUser());
        // The MIB is held in shared static state. A second manager in the same process replaces
        // it.
        Misc.state.mib = client.getMIB();
        if (client.getClock() != null)
            Timer.setClock(client.getClock());
        String dir = client.getRestoreDir();
        if (dir != null) {
            // A failed restore is not fatal; the manager still starts.
            if (manager.restore(dir))
                Logger.log_i("Engine: restored %d transactions from %s\n", manager.getListOfTransactions().size(), dir);
            else
                Logger.log_w("Engine: unable to restore from %s; starting with no transactions\n", dir);
        }
        return manager;
    }
}
