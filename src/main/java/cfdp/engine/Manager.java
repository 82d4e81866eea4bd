package cfdp.engine;

import java.util.List;

/**
 * The engine as the program sees it.
 */
public interface Manager {
    boolean giveRequest(Request request);

    boolean givePDU(Data data);

    void cycle();

    /**
     * Two overloads: one for the whole engine, one for a single transaction.
     */
    ManagerStatus getStatus();

    TransStatus getStatus(TransID transID);

    List<TransID> getListOfTransactions();
}
