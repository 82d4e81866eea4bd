/*
 * Request kinds. Request.toString adds details of its own only for REQ_PUT and REQ_SAVE.
 */
package cfdp.engine;

public enum RequestType {
  REQ_NONE,
  REQ_PUT,
  REQ_SUSPEND,
  REQ_RESUME,
  REQ_CANCEL,
  REQ_ABANDON,
  REQ_FREEZE,
  REQ_THAW,
  REQ_REPORT,
  REQ_SAVE,

  REQ_UPLINK_ON,
  REQ_UPLINK_OFF,

  REQ_FORCE_GENERATE,
}
