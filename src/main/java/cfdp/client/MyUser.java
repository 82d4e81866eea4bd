/*
 * Acts as the engine's user callback: it logs transaction indications and turns user operations
 * carried in received metadata into new requests on a shared queue of SpecialRequest items. Those
 * operations are proxy put, directory listing, remote status report, remote suspend and remote
 * resume. handleRequest takes one queued item, gives put, suspend and resume requests to a
 * Manager, and answers suspend and resume with a response put. It also records proxy puts so that,
 * when such a transaction finishes, a proxy put response goes back to its originator. Each
 * response put carries an originating-transaction message naming the transaction it answers.
 * indication stores the latest status in txStatus, which logEvent and finish read, so those
 * helpers rely on indication having run first.
 */
package cfdp.client;

import cfdp.engine.Client;
import cfdp.engine.FileStatus;
import cfdp.engine.Filestore;
import cfdp.engine.FilestoreResponse;
import cfdp.engine.IndicationType;
import cfdp.engine.MIB;
import cfdp.engine.Manager;
import cfdp.engine.MessageToUser;
import cfdp.engine.MessageType;
import cfdp.engine.PutInfo;
import cfdp.engine.Request;
import cfdp.engine.RequestScope;
import cfdp.engine.RequestType;
import cfdp.engine.Role;
import cfdp.engine.StatusCode;
import cfdp.engine.Subject;
import cfdp.engine.TransID;
import cfdp.engine.TransStatus;
import cfdp.engine.User;
import cfdp.engine.UserOperation;
import cfdp.engine.UserOperationFactory;
import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MyUser implements User {
	
	private final boolean VERBOSE  = false;
	/**
	 * Set on every machine-deallocated indication: true only when the status reports abandoned,
	 * while cancelled and successful endings reset it to false.
	 */
	public boolean was_last_transaction_abandoned = false;
	
	/**
	 * Builds a table indexed by Subject ordinal; only the file-directive and persist subjects
	 * start enabled, and every other entry keeps Java's default of false.
	 */
	private static boolean[] initializeSubjects() {
		boolean[] tmp = new boolean[Subject.values().length];
		tmp[Subject.FILE_DIRECTIVE_IN_OR_OUT.ordinal()] = true;
		tmp[Subject.PERSIST.ordinal()] = true;
		return tmp;
	}
	/**
	 * Sized from Subject.values(), so any Subject ordinal is a valid index for ofInterest, enable
	 * and disable.
	 */
	private final boolean[] subjects = initializeSubjects();
	/**
	 * Set through setManager rather than the constructor; received for a RemoteStatusReportRequest
	 * reads it, so it must be set before such metadata arrives.
	 */
	private Manager manager;
	private final Filestore filestore;
	/**
	 * Status from the most recent indication call; logEvent and both finish paths read it instead
	 * of taking it as a parameter.
	 */
	private TransStatus txStatus;
	private final MIB mib;
	private final UserOperationFactory factory;
	/**
	 * Holds the reason of the SpecialRequest being handled, only for the duration of
	 * handleRequest.
	 */
	private MessageType messageType;
	/**
	 * Supplied by the caller; this class only adds to it and never removes items.
	 */
	private final Queue<SpecialRequest> queue;
	
	public MyUser(Client c, Queue<SpecialRequest> q) {
		filestore = c.getFilestore();
		mib = c.getMIB();
		factory = UserOperationFactory.get(c);
		queue = q;
	}
	
	void setManager(Manager m) {
		this.manager = m;
	}
	
	/**
	 * Keyed by the proxied put's transaction ID, with the originator transaction as value; finish
	 * only tests whether a key is present.
	 */
	private final Map<TransID,TransID> proxyPuts = new HashMap<TransID,TransID>();
	
	/**
	 * Only put, suspend and resume requests reach the manager; any other type is logged and
	 * dropped, and no response is built for it.
	 */
	public void handleRequest(SpecialRequest special, Manager manager) {
		// we look to see what the request from the user is
		Request request = special.request;
		messageType = special.reason;
		
		boolean respond = false;
		switch (request.type) {
		case REQ_PUT:
			break;
		case REQ_SUSPEND:
		case REQ_RESUME:
			respond = true;
			break;
		default:
			Logger.log_w("handleRequest: ignoring %s\n", request);
			request = null;
			break;
		}
		
		if (request != null) {
			// The status is read only after giveRequest, so any change the manager makes while
			// taking the request shows up in the suspend or resume response.
			manager.giveRequest(request);
			
			if (respond) {
				TransStatus status = manager.getStatus(request.transID);
				enqueueResponse(special,status);
			}
			
			// A proxy put is recorded only when the request already has a transaction ID; without
			// one, finish cannot match it later.
			if (messageType == MessageType.PROXY_PUT_REQUEST && request.transID != null) {
				proxyPuts.put(request.transID, special.originator);
			}
		}
		
		// Cleared so a later call cannot see a stale reason.
		messageType = null;
	}
	
	void logEvent(String event) {
		logEvent(event,null);
	}	
	/**
	 * Reads txStatus, so it needs a prior indication; for example a fault produces "<fault>
	 * <transaction ID> <condition code>" followed by a newline.
	 */
	void logEvent(String event,Object o) {
		StringBuilder sb = new StringBuilder();
		sb.append(event).append(' ').append(txStatus.getTransID());
		if (o != null) {
			sb.append(' ').append(o);
		}
		sb.append('\n');
		info(sb.toString());

	}

	@Override public void indication(IndicationType type, TransStatus status, RequestResult resultRef) {
		// Stored before the switch because logEvent and finish read the field rather than the
		// parameter.
		txStatus = status;
		TransID tx = status.getTransID();
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case IND_ABANDONED:
			logEvent("<abandoned>");
			break;
		case IND_ACK_TIMER_EXPIRED:
			logEvent("<ack_timer_expired>");
			break;
		case IND_FAULT:
			logEvent("<fault>",status.getConditionCode());
			break;
		case IND_INACTIVITY_TIMER_EXPIRED:
			logEvent("<inactivity_timer_expired>");
			break;
		case IND_MACHINE_ALLOCATED:
			logEvent("<machine_allocated>",status.getRole());
			break;
		case IND_MACHINE_DEALLOCATED:
			sb.append(status.getRole());
			// Abandoned is checked before cancelled, so a status reporting both is logged as
			// abandoned and sets the flag to true.
			if (status.isAbandoned()) {
				sb.append(" (abandoned)");
				was_last_transaction_abandoned = true;
			} else if (status.isCancelled()) {
				sb.append(" (cancelled)");
				was_last_transaction_abandoned = false;
			} else {
				sb.append(" (successful)");
				was_last_transaction_abandoned = false;
			}
			logEvent("<machine_deallocated>",sb);
			break;
		case IND_METADATA_RECV:
			// Metadata messages are dispatched by operation type in received(TransID, List).
			received(tx,status.getMessages());
			break;
		case IND_NAK_TIMER_EXPIRED:
			logEvent("<nak_timer_expired>");
			break;
		case IND_RESUMED:
			logEvent("<resumed>");
			break;
		case IND_SUSPENDED:
			logEvent("<suspended>");
			break;
		case IND_TRANSACTION_FINISHED:
			logEvent("<transaction_finished>");
			// Runs after the log line; it may queue a proxy put response and prints any received
			// directory listing.
			finish(tx,status.getMessages());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a new put aimed at the ID named in the proxy request, with the acknowledgement mode
	 * defaulting to the MIB's setting for that destination.
	 */
	private void received(TransID tx, UserOperation.ProxyPutRequest op, List<MessageToUser> messages) {
		Logger.log_i("received: " + op + "\n");
		Request request = new Request();
		request.type = RequestType.REQ_PUT;
		PutInfo put = request.put;
		put.dest_id = op.getID();
		put.ack_required = mib.ackRequired(put.dest_id);
		
		// requires that we have a source and destination so that we know
		// what to upload if there is a request for that
		if (op.getSourceFileName() != null && op.getDestFileName() != null) {
			put.source_file_name = op.getSourceFileName();
			put.dest_file_name = op.getDestFileName();
		}
		// file_transfer follows whether a source name was set, so a request naming only one of the
		// two files produces a put that carries no file.
		put.file_transfer = (put.source_file_name != null);
		// Walks every message of the same indication, the proxy request included; messages without
		// an operation are skipped, and the message-type checks come before the later instanceof
		// checks, so a message matching an earlier branch never reaches a later one.
		for (MessageToUser m : messages) {
			UserOperation u = m.getOperation();
			if (u == null) {
				continue;
			}
			if (m.getType() == MessageType.PROXY_SEGMENTATION_CONTROL) {
				Logger.log_w("ProxyPutRequest: ignoring " + m);
			} else if (u instanceof UserOperation.ProxyTransmissionMode) {
				// overrides the MIB default for the outgoing put
				put.ack_required = ((UserOperation.ProxyTransmissionMode)u).isAcknowledged();
			} else if (m.getType() == MessageType.PROXY_FLOW_LABEL) {
				Logger.log_w("ProxyPutRequest: ignoring " + m);
			} else if (m.getType() == MessageType.PROXY_FAULT_HANDLER_OVERRIDE) {
				Logger.log_w("ProxyPutRequest: ignoring " + m);
			} else if (m.getType() == MessageType.PROXY_MESSAGE_TO_USER) {
				put.addMessage(m);
			} else if (u instanceof UserOperation.ProxyFilestoreRequest) {
				put.addRequest(((UserOperation.ProxyFilestoreRequest)u).getFilestoreRequest());
			}
		}
		addOriginator(put,tx);
		// The reason is the operation's own type; handleRequest records the put in proxyPuts when
		// that reason is PROXY_PUT_REQUEST.
		queue.add(new SpecialRequest(request,op.getType(),tx));
	}
	
	/*
	 * During the initialization of a Proxy put request, the original transaction originator must be captured 
	 * then by waiting for the transaction to be finished to send a proxy put response with the completion details.
	 */
	private void enqueueProxyPutResponse(TransStatus status, TransID otx) {
		TransID tx = status.getTransID();
		
		if (otx == null) {
			Logger.log_w("enqueueProxyPutResponse: %s missing originator\n",tx);
		} else {
			Logger.log_i("enqueueProxyPutResponse: %s [originator %s]\n",tx,otx);
			Request request = new Request();
			request.type = RequestType.REQ_PUT;
			PutInfo put = request.put;
			// The response goes to the source entity of the originating transaction, with no file
			// and empty names, so only messages travel.
			put.dest_id = otx.getSource();
			put.ack_required = mib.ackRequired(put.dest_id);
			put.file_transfer = false;
			put.source_file_name = "";
			put.dest_file_name = "";
			UserOperation.ProxyPutResponse ppr = factory.makeProxyPutResponse(
				status.getConditionCode(),status.getDeliveryCode(),FileStatus.UNREPORTED);
			put.addMessage(MessageToUser.create(ppr));
			addOriginator(put,otx);

			// Each filestore response of the finished transaction is forwarded as its own proxy
			// filestore response message; a null list adds none.
			List<FilestoreResponse> fsrList = status.getFilestoreResponses();
			if (fsrList != null) {
				for (FilestoreResponse fsr : fsrList) {
					UserOperation.ProxyFilestoreResponse pfr = factory.makeProxyFilestoreResponse(fsr);
					put.addMessage(MessageToUser.create(pfr));
				}
			}
			queue.add(new SpecialRequest(request,MessageType.PROXY_PUT_RESPONSE,otx));
		}
	}

	/**
	 * Builds a file-less put back to the originator's source whose only payload, besides the
	 * originator tag, is a remote suspend response reporting whether the transaction is now
	 * suspended.
	 */
	private void enqueueSuspendResponse(TransStatus status, TransID otx) {
		TransID tx = status.getTransID();
		
		if (otx == null) {
			Logger.log_w ("enqueueSuspendResponse: missing originator\n",tx);
		} else { 
			Logger.log_i("enqueueSuspendResponse: %s [originator %s]\n",tx,otx);
			Request request = new Request();
			request.type = RequestType.REQ_PUT;
			PutInfo put = request.put;
			put.dest_id = otx.getSource();
			put.ack_required = mib.ackRequired(put.dest_id);
			put.file_transfer = false;
			put.source_file_name = null;
			put.dest_file_name = null;
			UserOperation op = factory.makeRemoteSuspendResponse(status.getTransID(),
					StatusCode.UNDEFINED,status.isSuspended());
			put.addMessage(MessageToUser.create(op));
			addOriginator(put,otx);
			queue.add(new SpecialRequest(request,MessageType.REMOTE_SUSPEND_RESPONSE,otx));
		}
	}
	
	/**
	 * Same shape as the suspend response; the flag sent is again isSuspended, so a resumed
	 * transaction reports false.
	 */
	private void enqueueResumeResponse(TransStatus status, TransID otx) {
		TransID tx = status.getTransID();
		
		if (otx == null) {
			Logger.log_w ("enqueueResumeResponse: %s missing originator\n",tx);
		} else {
			Logger.log_i("enqueueResumeResponse: %s [originator %s]\n",tx,otx);
			Request request = new Request();
			request.type = RequestType.REQ_PUT;
			PutInfo put = request.put;
			put.dest_id = otx.getSource();
			put.ack_required = mib.ackRequired(put.dest_id);
			put.file_transfer = false;
			put.source_file_name = null;
			put.dest_file_name = null;
			UserOperation op = factory.makeRemoteResumeResponse(tx,
					StatusCode.UNDEFINED,status.isSuspended());
			put.addMessage(MessageToUser.create(op));
			addOriginator(put,otx);
			queue.add(new SpecialRequest(request,MessageType.REMOTE_RESUME_RESPONSE,otx));
		}
	}

	/**
	 * Routes each message by its operation class; operations of any other class and a null list
	 * are ignored without logging.
	 */
	private void received(TransID tx, List<MessageToUser> messages) {
		if (messages != null) {
			for (MessageToUser m : messages) {
				UserOperation op = m.getOperation();
				if (op instanceof UserOperation.ProxyPutRequest) {
					received(tx,(UserOperation.ProxyPutRequest)op,messages);
				} else if (op instanceof UserOperation.ProxyPutResponse) {
					received(tx,(UserOperation.ProxyPutResponse)op,messages);
				} else if (op instanceof UserOperation.ProxyMessageToUser) {
					received(tx,(UserOperation.ProxyMessageToUser)op);
				} else if (op instanceof UserOperation.DirectoryListingRequest) {
					// for requests from another node for a directory listing 
					received(tx,(UserOperation.DirectoryListingRequest)op);
				} else if (op instanceof UserOperation.RemoteStatusReportRequest) {
					received(tx,(UserOperation.RemoteStatusReportRequest)op);
				} else if (op instanceof UserOperation.RemoteSuspendRequest) {
					received(tx,(UserOperation.RemoteSuspendRequest)op);
				} else if (op instanceof UserOperation.RemoteResumeRequest) {
					received(tx,(UserOperation.RemoteResumeRequest)op);
		   		}
			}
		}
	}
	
	private void finish(TransID tx, List<MessageToUser> messages) {
		/*
		 * Finished proxy transactions get a proxy put response sent back to their originator.
		 */
		if (proxyPuts.containsKey(tx)) {
			Logger.log_i("finished proxy tx %s\n",tx);
			// The originator is taken from the finished transaction's status, not from the value
			// stored in proxyPuts.
			enqueueProxyPutResponse(txStatus,txStatus.getOriginator());
		}
		if (messages != null) {
			for (MessageToUser m : messages) {
				UserOperation op = m.getOperation();
				// Only directory listing responses get extra handling when a transaction finishes.
				if (op instanceof UserOperation.DirectoryListingResponse) {
					finish(tx,(UserOperation.DirectoryListingResponse)op,txStatus.getRole());
				}
			}
		}
	}
	
	@Override public boolean ofInterest(Subject s) {
		// A lookup in the subjects table, so the answer changes as soon as enable or disable is
		// called.
		return subjects[s.ordinal()];
	}
	
	/**
	 * A null subject turns on every subject; otherwise only the given one.
	 */
	public void enable(Subject s) {
		if (s == null) {
			for (int i = 0; i < subjects.length; i++) {
				subjects[i] = true;
			}
		} else {
			subjects[s.ordinal()] = true;
		}
	}
	/**
	 * A null subject turns off every subject; otherwise only the given one.
	 */
	public void disable(Subject s) {
		if (s == null) {
			for (int i = 0; i < subjects.length; i++) {
				subjects[i] = false;
			}			
		} else {
			subjects[s.ordinal()] = false;
		}
	}

	/**
	 * These four overrides pass engine text to Logger at the matching level without adding a
	 * newline.
	 */
	@Override
	public void debug(String text) {
		Logger.log_d(text);
	}

	@Override
	public void info(String text) {
		Logger.log_i(text);
	}

	@Override
	public void warning(String text) {
		Logger.log_w(text);
	}

	@Override
	public void error(String text) {
		Logger.log_e(text);
	}
	
	private void enqueueResponse(SpecialRequest special, TransStatus status) {
		// With no status from the manager, an UnknownStatus is used so the originator still gets a
		// response.
		if (status == null) {
			status = new UnknownStatus(special.request.transID,special.originator);
		}
		switch (special.reason) {
		case REMOTE_SUSPEND_REQUEST:
			enqueueSuspendResponse (status,special.originator);
			break;
		case REMOTE_RESUME_REQUEST:
			enqueueResumeResponse (status,special.originator);
			break;
		// Only remote suspend and resume requests have a response builder; any other reason is
		// logged and nothing is queued.
		default:
			Logger.log_w ("enqueueResponse: missing %s\n",special.reason);
			break;
		}
	}
	
	/**
	 * A null file yields the header line; otherwise one line "type size name", for example a
	 * 12-byte regular file a.txt gives "f 12 a.txt".
	 */
	private String getListing(File f) {
		StringBuilder sb = new StringBuilder();
		if (f == null) {
			sb.append("# type[d:dir,f:file,o:other] size[bytes] name\n");
		} else {
			String type;
			if (f.isDirectory()) {
				type = "d";
			} else if (f.isFile()) {
				type = "f";
			} else {
				type = "o";
			}
			sb.append(type);
			sb.append(' ').append(f.length());
			sb.append(' ').append(f.getName());
			sb.append('\n');
		}
		return sb.toString();
	}
	
	/**
	 * The directory-listing handler resolves its directory path through this method.
	 */
	File getFile(String path) {
		return new File(path);
	}

	/**
	 * Responds to a ProxyMessageToUser.
	 * @param tx - the transaction for which we received the ProxyMessageToUser
	 * @param op - the ProxyMessageToUser
	 * @return true if the implementation can guarantee that the received ProxyMessageToUser is no longer needed
	 */
	boolean received(TransID tx, UserOperation.ProxyMessageToUser op) {
		Logger.log_i("received: " + op + "\n");
		// Only logs; the return value is true for every message.
		return true;
	}
	
	/**
	 * Responds to requests for a directory listing.  Gets the directory path and filename from the DirectoryListingRequest.
	 * @param tx - the transaction for which we received the request
	 * @param op - the DirectoryListingRequest
	 * @return true if the listing was written and queued for transfer
	 */
	boolean received(TransID tx, UserOperation.DirectoryListingRequest op) {
		Logger.log_i("received: " + op + "\n");

		boolean successful = false;
		String dirname = op.getDirectoryName();
		String filename = op.getFileName();
		File dir = getFile(dirname);
		String localname = "";
		
		// When the path is not a directory no listing is written, but a response put still goes
		// back, marked unsuccessful and carrying no file.
		if (dir.isDirectory() == false) {
			Logger.log_w("%s is not a directory\n",dirname);
		} else {
			// The listing is written to a filestore temporary name, which becomes the source of
			// the outgoing transfer.
			localname = filestore.tmpnam(); // just get a temp filename to use
			Logger.log_d("using %s for temporary listing\n",localname);
			try (FileWriter writer = new FileWriter(localname)) {
				// The header line is written first, then one line per directory entry in the order
				// listFiles returns them.
				writer.write(getListing(null));
				for (File f : dir.listFiles()) {
					writer.write(getListing(f));
				}
				writer.close();
				successful = true;
			} catch (IOException e) {
				Logger.log_w ("exception: %s\n",e);
			}
		}
		
		Request request = new Request();
		request.type = RequestType.REQ_PUT;
		PutInfo put = request.put;
		put.dest_id = tx.getSource();
		put.ack_required = mib.ackRequired(put.dest_id);
		// The listing file travels only when it was fully written; the response message reports
		// the same outcome.
		put.file_transfer = successful;
		if (successful) {
			put.source_file_name = localname;
			put.dest_file_name = filename;
		}

		UserOperation out = factory.makeDirectoryListingResponse(successful,dirname,filename);
		put.addMessage(MessageToUser.create(out));
		// Tags the reply with the requesting transaction so the requester can match the response.
		addOriginator(put,tx);
		queue.add(new SpecialRequest(request,op.getType(),tx));
		
		return successful;
	}
	
	/**
	 * Add a originating transaction notice to the outgoing request.
	 * @param put - the request
	 * @param tx - the originating transaction ID
	 */
	private void addOriginator(PutInfo put, TransID tx) {
		// Wraps the originating transaction ID as a message and appends it to the put's messages.
		UserOperation.OriginatingTransactionID op = factory.makeOriginatingTransactionID(tx);
		MessageToUser message = MessageToUser.create(op);
		put.addMessage(message);
	}
	
	/**
	 * Responds to requests for a status report (of a transaction).  Gets the report filename from the RemoteStatusReportRequest.
	 * @param tx - the transaction for which we received the request
	 * @param op - the RemoteStatusReportRequest
	 */
	private void received(TransID tx, UserOperation.RemoteStatusReportRequest op) {
		Logger.log_i("received: " + op + "\n");

		boolean unknown = false;
		boolean successful = false;
		String filename = op.getReportFileName();
		TransStatus status = manager.getStatus(op.getTransID());
		// An unknown transaction still gets a report built from UnknownStatus, but the response
		// marks it unsuccessful.
		if (status == null) {
			unknown = true;
			status = new UnknownStatus(op.getTransID(),null);
			Logger.log_w("unknown transaction %s\n",op.getTransID());
		} 

		String localname = filestore.tmpnam(); // just get a temp filename to use
		Logger.log_d("using %s for temporary status report\n",localname);
		try (FileWriter writer = new FileWriter(localname)) {
			writer.append(status.toString());
			writer.close();
			// True only when the report was written and the transaction was known.
			successful = (unknown == false);
		} catch (IOException e) {
			Logger.log_w ("exception: %s\n",e);
		}
		
		Request request = new Request();
		request.type = RequestType.REQ_PUT;
		PutInfo put = request.put;
		put.dest_id = tx.getSource();
		put.ack_required = mib.ackRequired(put.dest_id);
		put.source_file_name = localname;
		put.dest_file_name = filename;
		put.file_transfer = (put.source_file_name != null);
		
		UserOperation out = factory.makeRemoteStatusReportResponse(op.getTransID(), StatusCode.UNDEFINED, successful);
		put.addMessage(MessageToUser.create(out));
		addOriginator(put,tx);
		// The reply goes back to the source entity of the transaction that carried the request.
		queue.add(new SpecialRequest(request,op.getType(),tx));
	}
	
	/**
	 * Suspend request received.
	 * @param tx - the transaction for which we received the request
	 * @param op - the RemoteSuspendRequest
	 */
	private void received(TransID tx, UserOperation.RemoteSuspendRequest op) {
		// Queued rather than given to the manager here; handleRequest later gives it and, because
		// the reason is this operation's type, builds the suspend response.
		Logger.log_i("received: " + op + "\n" + "queuing suspend request\n");
		Request request = new Request();
		request.type = RequestType.REQ_SUSPEND;
		request.scope = RequestScope.TRANSACTION;
		request.transID = op.getTransID();
		queue.add(new SpecialRequest(request,op.getType(),tx));
	}
	
	/**
	 * Resume request received.
	 * @param tx - the transaction for which we received the request
	 * @param op - the RemoteResumeRequest
	 */
	private void received(TransID tx, UserOperation.RemoteResumeRequest op) {
		// Mirrors the suspend path; the resume response is built after handleRequest gives the
		// request.
		Logger.log_i("received: " + op + "\n" + "queuing resume request\n");
		Request request = new Request();
		request.type = RequestType.REQ_RESUME;
		request.scope = RequestScope.TRANSACTION;
		request.transID = op.getTransID();
		queue.add(new SpecialRequest(request,op.getType(),tx));
	}
	
	/**
	 * Response received back from a ProxyPutRequest.
	 * @param tx - the transaction that initiated the ProxyPutRequest
	 * @param op - the ProxyPutResponse 
	 * @param messages - a list of all messages, this one and others, received with the top-level indication
	 */
	private void received(TransID tx, UserOperation.ProxyPutResponse op, List<MessageToUser> messages) {
		// Only logs the response; the other messages in the list are not examined.
		Logger.log_i("received: " + op + "\n");	
	}

	/**
	 * Prints the listing only on the receiving side and only when the response reports success,
	 * reading the local file named in the response.
	 */
	private void finish(TransID tx, UserOperation.DirectoryListingResponse op, Role role) {
		Logger.log_i("finished %s with %s\n",tx,op);
		if (role.isReceiver() && op.isSuccessful()) {
			String listing = op.getFileName();
			Logger.log_i("--- %s ---\n",listing);
			try (
				FileReader fr = new FileReader(listing);
				BufferedReader br = new BufferedReader(fr);
			) {
				String line;
				while ((line = br.readLine()) != null) {
					Logger.log_l(line);
				}
			} catch (Exception e) {
				Logger.log_w("unable to read %s: %s\n",listing,e);
			}
			Logger.log_i("--- end ---\n");
		}
	}

	/**
	 * Each PDU notification is accepted and ignored.
	 */
	@Override
	public void pdu(TransStatus status, boolean incomingPdu, String pduId, PduLog pduLog, long sessionId, String host) {}
}
