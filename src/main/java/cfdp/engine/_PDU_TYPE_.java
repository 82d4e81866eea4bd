package cfdp.engine;

/**
 * Enum for determining PDU type.
 */
enum _PDU_TYPE_ {
    /**
     * Default when the type is not yet known.
     */
    _DONT_KNOW_ ,

    _MD_        ,
    _FD_        ,
    _EOF_       ,
    _ACK_EOF_   ,

    _NAK_       ,
    _FIN_       ,
    _ACK_FIN_
}// _PDU_TYPE_
