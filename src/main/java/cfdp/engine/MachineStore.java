/*
 * Holds the live machines keyed by transaction ID behind one lock, since every method is
 * synchronized. toArray returns a new array, so callers can walk it while others add or remove.
 */
package cfdp.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The live machines by transaction, in the order they were added.
 */
class MachineStore {
    private final Map<TransID, Machine> machines = new LinkedHashMap<>();

    /**
     * Re-adding under an existing ID replaces the machine but keeps that ID's original place in
     * the order.
     */
    synchronized void add(Machine m) {
        machines.put(m.transID, m);
    }

    /**
     * Removes the entry only while this exact machine is still mapped, so a newer machine under
     * the same ID stays.
     */
    synchronized boolean remove(Machine m) {
        return machines.remove(m.transID, m);
    }

    synchronized Machine get(TransID t) {
        return machines.get(t);
    }

    synchronized int size() {
        return machines.size();
    }

    synchronized Machine[] toArray() {
        return machines.values().toArray(new Machine[0]);
    }
}
