/*
 * Routes application requests and incoming PDUs to per-transaction state machines held in one
 * static store, and drives their periodic work. The constructor fills static fields (entity ID,
 * link, filestore, MIB, user) that the static helpers and the nested Core class read, so an
 * instance must be built before any of those helpers run, and building a second one overwrites
 * them. giveRequest checks Put requests and starts sender machines, or passes other requests to
 * the machines their scope selects. givePDU checks each PDU, then feeds a live machine or creates
 * a receiver or sender machine from its header. cycle lets every machine do its high-priority
 * work, then lets senders emit file data in the order set by the MIB.
 */
package cfdp.engine;

import cfdp.engine.ampcs.FinishedTransactionsHistoryUtil;
import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;
import cfdp.engine.ampcs.StatUtil;
import cfdp.engine.ampcs.TransIdUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/** This is the class the application talks to in order to make CFDP requests. 
 */
class DefaultManager implements Manager {
	static ID my_id;	// ID of the CFDP entity managed by this object
	
	static Client client;	// context set by user - these are global 
	static CommLink commLink;
	static Filestore filestore;
	static MIB mib;
	static User user;
	static Context context;

	
	/**
	 * Static, so every instance and every static helper here shares one set of machines, looked up
	 * by transaction ID.
	 */
	private final static MachineStore machines = new MachineStore();

    /**
     * Forwards each Result message to the user callback that matches its code, with a newline
     * appended; any other code is dropped.
     */
    private final Result.Consumer userConsumer;

    private final Translation translation;

    /**
     * Used only to stamp the receive time on log entries for rejected PDUs.
     */
    private final SimpleDateFormat dateFormat;

	/** Constructor sets the global context variables
	 * @param id
	 * @param c
	 */
	DefaultManager(ID id, Client c) {
		// These static fields must be set before the consumer below is built, because its put
		// method reads the static user field.
		my_id = id;
		client = c;
		context = new Context(client);
		commLink = c.getCommLink();
		filestore = c.getFilestore();
		mib = c.getMIB();
		user = c.getUser();
		translation = Translation.get();

		userConsumer = new Result.Consumer(){
            @Override
            public void put(Result.Code code, String text) {
                switch(code){
                    case INFO: user.info(text+'\n'); break;
                    case ERROR: user.error(text+'\n'); break;
                    case WARN: user.warning(text+'\n'); break;
                    case DEBUG: user.debug(text+'\n'); break;
                    default: break;
                }
            }

        };
        // Pattern gives year, three-digit day of year, then time of day with milliseconds.
        dateFormat = new SimpleDateFormat("yyyy-DDD'T'HH:mm:ss.SSS");
	}

	/** The application submits non-Put requests via this method.
	 * @param request Request instance
	 * @return true if Request was understood
	 */
	public boolean giveRequest(Request request) {
		boolean successful = true;
		// A missing request or type counts as handled and returns true, so the caller sees no
		// failure.
		if ((request == null) || (request.type == null)) {
			Logger.log_d("Manager: ignoring null User Request.\n");
			return true;
		}
		
		if (request.type == RequestType.REQ_NONE) {
			Logger.log_d ("Manager: ignoring an empty User Request.\n");
			return true;
		}

		if (request.type == RequestType.REQ_PUT) {
			PutInfo put = request.put;
			
			// Besides checking the put, resolve stores the source and destination LV encodings
			// into it, which the sender machine then uses.
			Result result = resolve(put);
			
			if(!result.ok()){
				Logger.log_e("Manager: unable to normalize PUT request.\n");
				result.put(userConsumer);
                successful = false;
                // The reason text from the Result is handed back to the caller through the
                // request's result object.
                request.resultRef.setBadRequest(true);
                request.resultRef.setMessage(result.toString());
				return false;
			}

			Machine m;
			// A null machine means the link to the destination would not open or the transaction
			// limit was reached.
			if((m = start_new_sender_machine(request)) != null) {
				// Feeding the Put event is what starts the new sender transaction.
				m.state_table(Event.RECEIVED_PUT_REQUEST, null, request);
				if (request.resultRef != null)
				    request.resultRef.setTransIdCreated(m.transID);
			}
            else {
                successful = false;
                request.resultRef.setInternalError(true);
                request.resultRef.setMessage("JavaCFDP failed to start new sender machine");
            }

			return successful;
		}

        // Uplink on and off go to every transaction whatever the scope, and always report success.
        if (request.type == RequestType.REQ_UPLINK_ON) {
            giveRequest_to_all_trans(request.type, request.resultRef);
        }

        else if (request.type == RequestType.REQ_UPLINK_OFF) {
            giveRequest_to_all_trans(request.type, request.resultRef);
        }

		else if ((request.type == RequestType.REQ_REPORT) ||
		         (request.type == RequestType.REQ_SUSPEND) || 
		         (request.type == RequestType.REQ_RESUME) ||
		         (request.type == RequestType.REQ_CANCEL) ||
		         (request.type == RequestType.REQ_ABANDON) ||
		         (request.type == RequestType.REQ_FREEZE) ||
		         (request.type == RequestType.REQ_THAW)||
                 (request.type == RequestType.REQ_FORCE_GENERATE)){

			// For the requests below, the scope chooses which live machines receive the request.
			RequestScope scope = request.scope;

			if (scope == RequestScope.TRANSACTION) {
				Machine m;
				if ((m = get_this_trans (request.transID)) != null)
					m.giveRequest_to_one_trans (request.type, request.resultRef);
				else {
					// Whether an unknown transaction is logged is up to the MIB, but the request
					// reports failure either way.
					if (mib.reportUnknownTransaction())
						Logger.log_e("Manager: ignoring User-Request that references unknown transaction (%s).\n",
										request.transID);
					successful = false;
				}
                // A report also collects finished transactions with this ID from the history, even
                // when no live machine matched.
                if ((request.type == RequestType.REQ_REPORT)){
                    FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().populateMatchingSpecificFinishedTransactions(request.resultRef.getFinishedTransactionsReportMap(),
                            request.transID);
                }

			} 
			
			else if (scope == RequestScope.ALL) {
				giveRequest_to_all_trans (request.type, request.resultRef);
                if ((request.type == RequestType.REQ_REPORT)){
                    FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().populateAllFinishedTransactions(request.resultRef.getFinishedTransactionsReportMap());
                }

			} 
			
			else if (scope == RequestScope.ENTITY) {
				// This only returns false when no entity ID was given; matching no machine still
				// counts as success.
				successful = giveRequest_to_entity_trans (request.type, request.entityID, request.resultRef);
                if ((request.type == RequestType.REQ_REPORT)){
                    FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().populateMatchingRemoteEntityFinishedTransactions(request.resultRef.getFinishedTransactionsReportMap(),
                            request.entityID);
                }

			} 
			
			else if (scope == RequestScope.CLASS_1) {
				// Class 1 scope reaches both sender and receiver machines of that class, and the
				// history filter uses class value 1.
				successful = giveRequest_to_role_trans (request.type, Role.CLASS_1_SENDER, 
											     Role.CLASS_1_RECEIVER, 
											     request.resultRef);
                if ((request.type == RequestType.REQ_REPORT)){
                    FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().populateMatchingServiceClassFinishedTransactions(request.resultRef.getFinishedTransactionsReportMap(),
                            (byte) 1);
                }

			} 
			
			else if (scope == RequestScope.CLASS_2) {
				successful = giveRequest_to_role_trans (request.type, Role.CLASS_2_SENDER, 
											     Role.CLASS_2_RECEIVER, 
											     request.resultRef);
                if ((request.type == RequestType.REQ_REPORT)){
                    FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().populateMatchingServiceClassFinishedTransactions(request.resultRef.getFinishedTransactionsReportMap(),
                            (byte) 2);
                }

			}

			else {
				// Any other scope value fails without touching a machine.
				Logger.log_e("Manager: invalid scope (%s).\n", request.scope);
				successful = false;
			}

			return successful;
		}

		else if (request.type == RequestType.REQ_SAVE) {

			// A save needs a target directory; without one the result is marked as an internal
			// error.
			if (request.dir == null) {
				Logger.log_e("Manager: save request requires directory.\n");
				successful = false;
                request.resultRef.setInternalError(true);
                request.resultRef.setMessage("Save request is missing directory");
			}

			else {
				successful = save (request.dir);

				if (successful) {
                    request.resultRef.setMessage("State successfully saved");
                    // The save time is recorded only after a successful save.
                    StatUtil.INSTANCE.getStatManager().setStateSaveTime(Timer.time_ms());
                }
				else {
                    request.resultRef.setInternalError(true);
                    request.resultRef.setMessage("State save failed");
                }
			}

			return successful;
		}

		else {
			// Types not handled above are logged and report failure.
			Logger.log_w("Manager: ignoring unrecognized User-Request.\n");
			successful = false;
		}

		return successful;
	}

    /**
     * Checks the put in order and stops at the first structural problem; giveRequest rejects the
     * put when the returned Result is not ok.
     */
    private Result resolve(PutInfo put) {
        Result result = new Result();
        if(put == null)
            result.warn("null PutInfo");

        else if(put.dest_id == null)
            result.warn("missing destination");

        else if(put.dest_id.equals(my_id))
            result.warn("destination is self");

        else if(put.isEmpty())
            result.warn("empty put request");

        else {
            // Both paths are converted even if the first fails, so every conversion problem is
            // reported at once.
            put.source_lv = translation.makeLV(put.source_file_name);
            if(put.source_lv == null)
                result.warn("unable to convert source path to LV");
            put.dest_lv = translation.makeLV(put.dest_file_name);
            if(put.dest_lv == null)
                result.warn("unable to convert destination path to LV");
            // A larger encoding could not fit a single PDU.
            if(put.getEncodedSize() > PDU.MAX_DATA_LENGTH)
                result.warn("encoded size exceeds PDU length limit");
        }

        return result;
    }

    /** The application submits incoming PDUs via this method.
	 * @param data
	 * @return false if segment is invalid or this machine declines it
	 */
	public boolean givePDU(Data data) {
		// Delegates with null for every string and -1 for every number of metadata.
		return givePDU(data, null, null, null, null, null, -1, -1, null, null, null, null, null, null, null, -1, -1, null, -1, -1, -1, -1, -1);
	}

    /** The application submits incoming PDUs via this method.
     * @param data
     * @return false if segment is invalid or this machine declines it
     */
    public boolean givePDU(Data data, String ampcsOutputDirectory, String sclk, String scet, String lst, String ert, int sourcePacketSeqCount, long sessionId, String sessionName,
                           String fswDictionaryDir, String fswVersion, String venueType,
                           String testbedName, String user, String host, int scid, int apid, String productType, int vcid, int sequenceId, int sequenceVersion, int commandNumber,
                           int relayScid){
		// Received bytes are counted before any check, so rejected PDUs are included in the
		// statistics.
		PDU pdu = new PDU(data);
		StatUtil.INSTANCE.getStatManager().receivedPdu(pdu.getLength());
		
		// A rejected PDU is logged against its transaction when one is live, and the call returns
		// false.
		EPduCheckResult pduCheckResult = pdu_c.is_this_pdu_acceptable (pdu);

		if (pduCheckResult != EPduCheckResult.OK)
		{
		    logPduIfPossible(pdu, pduCheckResult, sclk, scet, lst, ert, sourcePacketSeqCount, apid, relayScid, vcid, productType, scid);

			return false;
        }
		
		_PDU_TYPE_ pdu_type = pdu_c.what_type (pdu);

		// Unknown types are logged but reported as accepted, returning true.
		if (pdu_type == _PDU_TYPE_._DONT_KNOW_) {
			Logger.log_d("Manager: ignored incoming PDU of unknown type.\n");

            logPduIfPossible(pdu, EPduCheckResult.PDU_IS_UNKNOWN_TYPE, sclk, scet, lst, ert, sourcePacketSeqCount, apid, relayScid, vcid, productType, scid);

			return true;	// maybe some later version will understand it...
		}
		
		HDR hdr = pdu_c.pdu__hdr_struct_from_pdu (pdu, new PduLog(new ArrayList<>(), true));
		// The role this entity plays in the transaction is derived from the header; it decides
		// which PDU types are allowed below.
		Role my_role = pdu_c.receiver_role_from_pdu_hdr (hdr);
		
		if (! (pdu_c.m__is_pdu_sane (pdu_type, my_role))) {

            logPduIfPossible(pdu, EPduCheckResult.PDU_TYPE_INVALID_FOR_ROLE, sclk, scet, lst, ert, sourcePacketSeqCount, apid, relayScid, vcid, productType, scid);
			
			return false;	// reject PDUs whose type makes no sense for the receiving role
		}
			
		if (Logger.ofInterest (Subject.DEBUG_PDU)) {
			pdu_c.display_raw_pdu (pdu);		
			pdu_c.display_disassembled_pdu (pdu);
		}
		
		boolean successful = true;
		
		Machine m;
		// A live machine gets its inactivity timer restarted with the partner's timeout, then
		// paused again if the machine is frozen or suspended, so idle time does not run while it
		// is halted.
		if ((m = get_this_trans (hdr.transID)) != null) {
			m.inactivity_timer.start (mib.inactivityTimeout (m.getPartnerID()));
            if (m.frozen || m.suspended)
			    m.inactivity_timer.pause();
			m.givePDU_to_trans (pdu, ampcsOutputDirectory, sclk, scet, lst, ert, sourcePacketSeqCount, sessionId, sessionName, fswDictionaryDir, fswVersion, venueType, testbedName, user, host, scid, apid, productType, vcid, sequenceId, sequenceVersion, commandNumber, relayScid, false);
		} 
		
		else if (((pdu_type == _PDU_TYPE_._MD_) || (pdu_type == _PDU_TYPE_._FD_) || (pdu_type == _PDU_TYPE_._EOF_)) && 
			         ((my_role == Constants.R_1) || (my_role == Constants.R_2))) {
			// An unknown transaction starts a receiver only for Metadata, File Data or EOF PDUs
			// when this entity is a class 1 or class 2 receiver; only this path passes true as the
			// final argument.
			if ((m = start_new_receiver_machine (hdr)) != null)
				     m.givePDU_to_trans (pdu, ampcsOutputDirectory, sclk, scet, lst, ert, sourcePacketSeqCount, sessionId, sessionName, fswDictionaryDir, fswVersion, venueType, testbedName, user, host, scid, apid, productType, vcid,sequenceId, sequenceVersion, commandNumber, relayScid, true);
			else
				successful = false;
                 }
		
		else if ((pdu_type == _PDU_TYPE_._FIN_) && (my_role == Constants.S_2)) {
			// A FIN for a class 2 sender with no live machine gets a new machine built from the
			// header.
			if ((m = restart_old_sender_machine (hdr)) != null)
				m.givePDU_to_trans (pdu, ampcsOutputDirectory, sclk, scet, lst, ert, sourcePacketSeqCount, sessionId, sessionName, fswDictionaryDir, fswVersion, venueType, testbedName, user, host, scid, apid, productType, vcid,sequenceId, sequenceVersion, commandNumber, relayScid, false);	
			else
				successful = false;
		}
		
		else {
			// Any other PDU for an unknown transaction is dropped, yet the call still reports
			// success.
			Logger.log_d("Manager: ignored an incoming PDU (trans %s).\n", hdr.transID);
		}
	
		return successful;
	}

    /**
     * Records a rejected PDU only when it maps to a live transaction; the entry key is the
     * unsigned converted source entity, the unsigned transaction number and the current log size
     * padded to nine digits, so with transaction number 12 and 3 earlier entries the key ends in
     * "-12-000000003". Any exception is swallowed so logging never changes givePDU's result.
     */
    private void logPduIfPossible(PDU pdu, EPduCheckResult pduCheckResult, String sclk, String scet, String lst, String ert, int ssc, int apid, int relayScid, int vcid, String dataProductType, int scid) {
        try {
            TransID trans = pdu_c.m__transaction(pdu);
            if (trans == null)
                return;

            Machine m = get_this_trans(trans);
            if (m != null) {
                List<String> pduLogEntry = new ArrayList<>();
                pduLogEntry.add("receiveTime=" + dateFormat.format(new Date(Timer.time_ms())));
                pduLogEntry.add("pduInvalidReason=" + pduCheckResult.name());
                pduLogEntry.add("pduContent=" + new String(Hex.encodeHex(pdu.content)));
                String pduId = Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(trans.getSource())) + '-' + Long.toUnsignedString(trans.getNumber()) + '-' + String.format("%09d", m.pdu_log.size());
                PduLog pduLog = new PduLog(pduLogEntry, sclk, scet, lst, ert, ssc, true, apid, -1, relayScid, vcid, dataProductType, scid, trans.getNumber());
                m.pdu_log.put(pduId, pduLog);
                m.pdus_with_error.put(pduId, pduCheckResult);
                Core.pdu(new MachineTransStatus(m), true, pduId, pduLog, m.sessionId, m.host);
            }
        }
        catch (Exception e) {
            // don't do anything
        }
    }

    // For each Machine, first let it do its high-priority work, then let
	// the senders (S1 and S2) try to send File Data PDU(s), in the order
	// chosen by the MIB's cycle mode.
	public void cycle()
	{
	    // A null mode falls back to directives first, then data.
	    CycleMode mode = mib.getCycleMode();
	    
	    // default when unspecified
	    if(mode == null) mode = CycleMode.DIR_THEN_DATA;

		switch (mode) {
			case DIR_THEN_DATA: cycleDirThenData(); break;
			case DIR_NAKKED_OTHER: cycleDirNakkedOther(); break;
			case SERIAL_UPLINK: cycleSerialUplink(); break;
			// Reached only for a mode constant not listed above.
			default: Logger.log_w("Manager.cycle: unhandled mode '%s'.\n", mib.getCycleMode());
		}
	}

	/**
	 * Every machine does its high-priority work before any sender emits file data; then each class
	 * 1 and class 2 sender is throttled once in store order.
	 */
	private void cycleDirThenData() {
        for(Machine m : machines.toArray())
            m.cycle_high_priority();
	    
		for(Machine m : machines.toArray()) {

			if ((m.role == Constants.S_2) || (m.role == Constants.S_1))
				m.state_table (Event.THROTTLE_OUTGOING_FILE_DATA_PDU, null, null);
		}
	}

	/**
	 * Senders with outstanding NAKs get their file data turn before senders without, keeping store
	 * order within each group.
	 */
	private void cycleDirNakkedOther() {
        for(Machine m : machines.toArray())
            m.cycle_high_priority();

        List<Machine> first = new ArrayList<>(machines.size());
        List<Machine> second = new ArrayList<>(machines.size());

		for(Machine m : machines.toArray()) {
			if ((m.role == Constants.S_2) || (m.role == Constants.S_1)){
                if (m.how_many_naks > 0)
                    first.add(m);
                else
                    second.add(m);
            }
		}

		for(Machine m : first)
		    m.state_table (Event.THROTTLE_OUTGOING_FILE_DATA_PDU, null, null);

		for(Machine m : second)
		    m.state_table (Event.THROTTLE_OUTGOING_FILE_DATA_PDU, null, null);
	}

	/**
	 * Every sender with outstanding NAKs is throttled, but only the first sender without NAKs in
	 * store order gets a turn; with senders A (0 NAKs), B (2 NAKs) and C (0 NAKs), A and B send
	 * while C waits for a later cycle.
	 */
	private void cycleSerialUplink() {
        for(Machine m : machines.toArray())
            m.cycle_high_priority();

        Machine non_nakked = null;
		for(Machine m : machines.toArray()) {
			if ((m.role == Constants.S_2) || (m.role == Constants.S_1)) {
                boolean allow = false;
			    if(m.how_many_naks > 0) {
                    allow = true;
                }
                else if (m.how_many_naks == 0 && non_nakked == null){
                    allow = true;
			        non_nakked = m;
                }

                if(allow)
                    m.state_table (Event.THROTTLE_OUTGOING_FILE_DATA_PDU, null, null);
			}
		}
	}
	
	/** Returns a ManagerStatus object.
	 * @return a ManagerStatus object
	 */
	public ManagerStatus getStatus() {
		// Counts from the machines are added first, then the statistics; the frozen flag is
		// derived from the frozen count once both are in.
		ManagerStatus answer = new ManagerStatus();
		update(answer);
		Misc.get_manager_statistics().update(answer);
		answer.are_any_partners_frozen = answer.how_many_frozen > 0;
		return answer;
	}

	/** Returns a List of TransactionIDs of current transactions, which,
	 * when used with getStatus(transactionID), can tell the application
	 * things like which Transactions are frozen, which are suspended, 
	 * which are cancelled, etc.
	 * @return List of TransactionIDs
	 */
	public List<TransID> getListOfTransactions() {
		return getTransactionList();
	}
	
	void indication (IndicationType type, TransStatus status, RequestResult resultRef) {
		user.indication (type, status, resultRef);
	}

	/** When the Java CFDP Application needs status info about a particular transaction, it creates
	 * a TransactionID and passes it as a parameter to this function.
	 * @param transID
	 * @return the current status of the transaction
	 */
	public TransStatus getStatus (TransID transID) {
		Machine m  = get_this_trans (transID);	
		// An unknown ID is logged and yields null, so callers must check for null.
		if (m == null) {
			Logger.log_e("Manager.getStatus: unknown transaction (%s).\n", transID);
			return null;
		}
		
		return new MachineTransStatus(m);
	}


	/**
	 * Persists every machine currently in the store to the given directory.
	 */
	private boolean save (String dir) {
		Persist persist = new Persist();
		return persist.save(dir, Arrays.asList(machines.toArray()));
	}

	/**
	 * Restored machines are added only if the whole restore succeeds, and are appended to the
	 * machines already present.
	 */
	boolean restore (String dir) {
		boolean result = false;
		Persist persist = new Persist();
        List<Machine> tmp = new ArrayList<>(64);

		if (persist.restore (dir, tmp)) {
			result = true;
			for(Machine m : tmp)
			    machines.add(m);
		}

		return result;
	}
	
	// are any of the machines given instruction to Cancel?
	boolean isATransBeingCanceled() {
		// Returns true as soon as any machine has its cancelled flag set.
		for(Machine m : machines.toArray()) {
			if (m.cancelled)
				return true;
		}
		return false;
	}

	static void giveRequest_to_all_trans (RequestType req_type, RequestResult resultRef) {
		for (Machine m : machines.toArray())
			m.giveRequest_to_one_trans (req_type, resultRef);
	}

	static boolean giveRequest_to_entity_trans (RequestType req_type, ID id, RequestResult resultRef) {
		if (id == null) {
			Logger.log_e("Manager: by-entity request requires entity ID\n");
			return false;
		}

		// Only machines whose partner equals the given entity receive the request.
		for (Machine m : machines.toArray()) {
			if (id.equals (m.partner_id))
				m.giveRequest_to_one_trans (req_type, resultRef);
		}

		return true;
	}

	/**
	 * Machines whose role matches either given role receive the request; this always returns true.
	 */
	static boolean giveRequest_to_role_trans (RequestType req_type, Role s, Role r, RequestResult resultRef) {
		for (Machine m : machines.toArray()) {
			if ((m.role == s) || (m.role == r))
				m.giveRequest_to_one_trans (req_type,  resultRef);
		}
		return true;
	}

	static Machine get_this_trans (TransID t) {
		return machines.get(t);
	}

	/**
	 * The partner is the transaction's source; a maximum of zero or less means no limit, otherwise
	 * with a limit of 10 and 10 machines the PDU is discarded and null is returned.
	 */
	static Machine start_new_receiver_machine (HDR hdr) {
		Machine m = null;
        int maxTransCount = mib.maxConcurrentTransactions();
		ID partner_id = hdr.transID.getSource();

        if (!Core.pdu_output_open (partner_id))
			Logger.log_e("Manager: discarded incoming PDU (unable to communicate with node '%s').\n", partner_id);
        else if(maxTransCount > 0 && machines.size() >= maxTransCount)
            Logger.log_e("Manager: discarded incoming PDU - can't exceed %d transactions\n", maxTransCount);
        else {
			m = new Machine (context);
			// The machine takes its transaction details from the incoming PDU header instead of a
			// Put request.
			m.initialize (null, hdr);	// initialized from the incoming PDU header
            machines.add(m);
        }

		return m;
	}

	/**
	 * Same checks as for receivers, but the partner is the Put request's destination and the
	 * machine is set up from the request.
	 */
	static Machine start_new_sender_machine (Request put_request) {
		Machine m = null;
		int maxTransCount = mib.maxConcurrentTransactions();
		ID partner_id = put_request.put.dest_id;

        if (!Core.pdu_output_open (partner_id))
			Logger.log_e("Manager: discarded incoming Put Request - (unable to communicate with node '%s').\n", partner_id);
        else if(maxTransCount > 0 && machines.size() >= maxTransCount)
            Logger.log_e("Manager: discarded incoming Put Request - can't exceed %d transactions\n", maxTransCount);
        else {
			m = new Machine (context);
			m.initialize (put_request, null);
            machines.add(m);
        }

		return m;
	}

	/**
	 * Here the partner is the header's destination, and the limit is read from the MIB on each
	 * use.
	 */
	static Machine restart_old_sender_machine (HDR hdr) {
		Machine m = null;
		ID partner_id = hdr.dest_id;
		
        if (!Core.pdu_output_open (partner_id))
			Logger.log_e("Manager: discarded incoming Fin PDU - unable to communicate with node '%s'\n", partner_id);
        else if(mib.maxConcurrentTransactions() > 0 && machines.size() >= mib.maxConcurrentTransactions())
            Logger.log_e("Manager: discarded incoming Fin PDU - can't exceed %d transactions\n", mib.maxConcurrentTransactions());
        else {
            m = new Machine (context);
            m.initialize (null, hdr);
            machines.add(m);
        }

		return m;
	}
	
	/**
	 * Adds to the counters already in the status object without resetting them, so a fresh object
	 * is expected.
	 */
	static void update (ManagerStatus answer) {
		for(Machine m : machines.toArray()) {
			if ((m.role == Constants.S_1) || (m.role == Constants.S_2))
				answer.how_many_senders++;
			else if ((m.role == Constants.R_1) || (m.role == Constants.R_2))
				answer.how_many_receivers++;

			if (m.frozen)
				answer.how_many_frozen++;
			if (m.suspended)
				answer.how_many_suspended++;
		}
	}

	public static List<TransID> getTransactionList() {
		List<TransID> tl = new ArrayList<TransID>();
		for(Machine m : machines.toArray())
			tl.add(m.transID);

		return tl;
	}

	/**
	 * A machine that is not in the store is logged and otherwise ignored.
	 */
	static void remove(Machine m)
    {
        if(!machines.remove(m))
            Logger.log_e("Manager.remove: unable to remove %s\n", m.transID);
    }

	/**
	 * Static bridge through which machines reach the link, filestore, MIB and user set up by the
	 * constructor; each method forwards one call.
	 */
	static class Core
	{
		static boolean pdu_output_open(ID partner_id) {
			return commLink.open(partner_id);
		}
		
		// can the Client take another PDU??
		static boolean pdu_output_ready (PDUType type, TransID trans_id, ID partner_id) {
			return commLink.ready (type, trans_id, partner_id);
		}
		
		/**
		 * The PDU's raw content bytes are wrapped into Data before sending.
		 */
		static void pdu_output_send (TransID trans, ID partner_id, PDU pdu) {
			Data data = new Data(pdu.content);
			commLink.send (trans, partner_id, data);
		}
		
		static void indication (IndicationType type, Machine m, RequestResult resultRef) {
			TransStatus status = new MachineTransStatus(m);
			user.indication (type, status, resultRef);
		}
		
		static File open_callback (String file_name, String mode) {
			return filestore.open (file_name, mode);
		}

		static boolean remove_callback (String temp_file_name) {
			return filestore.remove (temp_file_name);
		}
		
		static long fileSize_callback (String file_name) {
			return filestore.fileSize (file_name);
		}	
		
		static boolean rename_callback ( String from, String to) {
			return filestore.rename (from, to);
		}
		
		static String temp_file_name_callback () {
			return filestore.tmpnam();
		}	
		
		static boolean isFileSegmented_callback (String source_file_name) {
			return filestore.isFileSegmented (source_file_name);
		}

		
		static ID get_my_id () {
			return my_id;
		}
		
		/**
		 * A fixed length of 4 is returned here rather than a value read from the MIB.
		 */
		static int mibTransSeqNumLength () {
			return 4;
		}
		
		static int mibMaxFileChunkLength() {
			return mib.maxFileChunkLength();
		}
		
		static int mibMaxGapsPerNakPDU () {
			return mib.maxGapsPerNakPDU ();
		}
		
		static int mibMaxFilenameLength () {
			return mib.maxFilenameLength();
		}
		
		static boolean copy_callback (String from, String to) {
			return filestore.copy (from, to);
		}

        static void pdu(TransStatus status, boolean incomingPdu, String pduId, PduLog pduLog, long sessionId, String sessionHost) {
            user.pdu(status, incomingPdu, pduId, pduLog, sessionId, sessionHost);
        }
    }
}
