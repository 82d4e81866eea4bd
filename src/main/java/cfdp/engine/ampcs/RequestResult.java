package cfdp.engine.ampcs;

import cfdp.engine.TransID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class represents the return value of messages sent to the CfdpAmpcs Engine to task it with action
 */
public class RequestResult {
  /**
   * internalError and badRequest are independent flags, so both may be set on the same result.
   */
  private boolean internalError;    // True if the Request resulted in an internal error
  private boolean badRequest;       // True if the Request was malformed / unexpected sent by the caller
  private String message;           // Typically contains a message if internalError or badRequest, otherwise null
  private TransID transIdCreated;  // Holds the transaction ID created by the request

  /**
   * Every collection starts empty and non-null, so callers can add to it without checking for null
   * first.
   */
  private List<TransID> transIdsActionSuccessfullyApplied = new ArrayList<>(); // Holds the transaction IDs that the action was successfully applied to.
  private Map<String, OrderedProperties> liveTransactionsReportMap = new HashMap<>();    // Reports of live transactions
  private Map<String, OrderedProperties> finishedTransactionsReportMap = new HashMap<>(); // Reports of finished transactions
  private List<String> messageList = new ArrayList<>();   // Messages collected while handling the request

  public boolean hasInternalError() {
    return internalError;
  }

  public void setInternalError(boolean internalError) {
    this.internalError = internalError;
  }

  public boolean isBadRequest() {
    return badRequest;
  }

  public void setBadRequest(boolean badRequest) {
    this.badRequest = badRequest;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public TransID getTransIdCreated() {
    return transIdCreated;
  }

  public void setTransIdCreated(TransID transIdCreated) {
    this.transIdCreated = transIdCreated;
  }

  /**
   * The live map itself is returned, so changes the caller makes alter this result.
   */
  public Map<String, OrderedProperties> getLiveTransactionsReportMap() {
    return liveTransactionsReportMap;
  }

  /**
   * The caller's map is stored by reference and replaces the default; passing null makes the
   * getter return null.
   */
  public void setLiveTransactionsReportMap(Map<String, OrderedProperties> liveTransactionsReportMap) {
    this.liveTransactionsReportMap = liveTransactionsReportMap;
  }

  public Map<String, OrderedProperties> getFinishedTransactionsReportMap() {
    return finishedTransactionsReportMap;
  }

  public void setFinishedTransactionsReportMap(Map<String, OrderedProperties> finishedTransactionsReportMap) {
    this.finishedTransactionsReportMap = finishedTransactionsReportMap;
  }

  public List<TransID> getTransIdsActionSuccessfullyApplied() {
    return transIdsActionSuccessfullyApplied;
  }

  public void addTransIdActionSuccessfullyApplied(TransID transID)
  {
    transIdsActionSuccessfullyApplied.add(transID);
  }

  public List<String> getMessageList() {
    return messageList;
  }

  public void addMessageToMessageList(String message)
  {
    messageList.add(message);
  }
}
