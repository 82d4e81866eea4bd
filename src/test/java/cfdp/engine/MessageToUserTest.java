/*
 * Encodes each kind of user operation as a message-to-user TLV, decodes it again with TLVResolver
 * and checks that the type, the class and the printed values all survive. It also pins the list of
 * message type codes and checks that byte strings that are not reserved messages decode to a plain
 * message with no operation. Every decode goes through the resolve helper, which first asserts
 * that the resolver accepted the TLV.
 */
package cfdp.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each user operation through a message-to-user TLV and back; a message that is not a reserved one. */
class MessageToUserTest {

    @BeforeAll
    static void setUp() { new TestClient(24); }

    /**
     * Each boolean operation appears with both values and each filestore response with and without
     * a message, so each branch of the encoding is decoded at least once. The transaction ID's
     * sequence number is declared 5 bytes long, and roundTrip checks that this length comes back.
     */
    static Stream<UserOperation> operations() {
        UserOperationFactory f = new UserOperationFactory();
        UserOperationFactoryLV lv = new UserOperationFactoryLV();
        TransID tid = TransID.create(ID.create(7, 0, 3), 0x123456, 5);
        FilestoreRequest rename = FilestoreRequest.create(FilestoreRequest.Action.RENAME_FILE, "a/x", "a/y");
        FilestoreRequest mkdir = FilestoreRequest.create(FilestoreRequest.Action.CREATE_DIR, "d", null);
        return Stream.of(
                f.makeOriginatingTransactionID(tid), f.makeProxyPutRequest(ID.create(3, 200), "source.bin", "dest.bin"),
                f.makeProxyMessageToUser("hello"), f.makeProxyFilestoreRequest(rename),
                f.makeProxyFaultHandlerOverride(ConditionCode.NAK_LIMIT_REACHED, Response.RESPONSE_ABANDON),
                f.makeProxyTransmissionMode(true), f.makeProxyTransmissionMode(false),
                f.makeProxyFlowLabel(Translation.get().makeLV("label")),
                f.makeProxySegmentationControl(true), f.makeProxySegmentationControl(false),
                f.makeProxyPutResponse(ConditionCode.FILE_SIZE_ERROR, DeliveryCode.DATA_INCOMPLETE, FileStatus.DISCARDED_BY_FILESTORE),
                f.makeProxyFilestoreResponse(rename.makeResponse(FilestoreResponse.Status.ALREADY_EXISTS, "why")),
                f.makeProxyFilestoreResponse(mkdir.makeResponse(FilestoreResponse.Status.CANNOT_BE_CREATED)),
                f.makeProxyPutCancel(), f.makeDirectoryListingRequest("dir", "list.txt"),
                lv.makeDirectoryListingResponse(false, Translation.get().makeLV("dir"), Translation.get().makeLV("l.txt")),
                lv.makeDirectoryListingResponse(true, Translation.get().makeLV("d2"), Translation.get().makeLV("l2")),
                lv.makeRemoteStatusReportRequest(tid, Translation.get().makeLV("report")),
                lv.makeRemoteStatusReportResponse(tid, StatusCode.TERMINATED, true),
                lv.makeRemoteStatusReportResponse(tid, StatusCode.ACTIVE, false), f.makeRemoteSuspendRequest(tid),
                lv.makeRemoteSuspendResponse(tid, StatusCode.UNRECOGNIZED, true),
                lv.makeRemoteSuspendResponse(tid, StatusCode.ACTIVE, false), f.makeRemoteResumeRequest(tid),
                lv.makeRemoteResumeResponse(tid, StatusCode.TERMINATED, false),
                lv.makeRemoteResumeResponse(tid, StatusCode.ACTIVE, true));
    }

    /**
     * Fails the test unless the resolver accepts the TLV and yields a message, so callers can read
     * answer.message directly.
     */
    static TLVResolver.Answer resolve(TLV tlv) {
        TLVResolver.Answer answer = new TLVResolver(DefaultManager.context).resolve(tlv);
        assertTrue(answer.ok());
        assertNotNull(answer.message);
        return answer;
    }

    @ParameterizedTest
    @MethodSource("operations")
    void roundTrip(UserOperation op) {
        assertNotNull(op);
        TLV tlv = MessageToUser.create(op).getTLV();
        // Type 2 is the message-to-user TLV, whose value starts with the four ASCII bytes "cfdp"
        // followed by one byte holding the operation's code.
        assertEquals(2, tlv.getType());
        byte[] value = tlv.getLV().copyValue();
        assertEquals("cfdp", new String(value, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(op.getType().getCode(), value[4]);
        MessageToUser decoded = resolve(tlv).message;
        assertEquals(op.getType(), decoded.getType());
        assertEquals(op.getClass(), decoded.getOperation().getClass());
        // every toString prints all of the operation's values (LVs by their text)
        assertEquals(op.toString(), decoded.getOperation().toString());
        if (op instanceof UserOperation.ProxyFilestoreResponse) // its toString leaves out the message
            assertEquals(((UserOperation.ProxyFilestoreResponse) op).getResponse().getMessage(),
                    ((UserOperation.ProxyFilestoreResponse) decoded.getOperation()).getResponse().getMessage());
        // The declared length 5 must come back as built, not shrunk to the fewest bytes that hold
        // 0x123456.
        if (op instanceof UserOperation.OriginatingTransactionID)
            assertEquals(5, ((UserOperation.OriginatingTransactionID) decoded.getOperation()).getTransID().getSequenceNumberLength());
    }

    @Test
    void reservedCodes() {
        // The codes are compared in MessageType declaration order, so adding, removing or
        // reordering a constant fails this test.
        int[] standard = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0A, 0x10, 0x11, 0x20, 0x21, 0x30, 0x31, 0x38, 0x39 };
        assertArrayEquals(standard, Stream.of(MessageType.values()).mapToInt(MessageType::getCode).toArray());
    }

    @Test
    void notReserved() {
        // The three cases are no "cfdp" prefix, the prefix followed by 0x7F (not among the codes
        // listed in reservedCodes), and the prefix with no code byte at all. Each must decode with
        // no operation and no type and keep its bytes unchanged.
        byte[][] messages = { { 'h', 'e', 'l', 'l', 'o', 0, (byte) 0xFF }, { 'c', 'f', 'd', 'p', 0x7F, 1 }, { 'c', 'f', 'd', 'p' } };
        for (byte[] bytes : messages) {
            MessageToUser decoded = resolve(TLV.create(2, LV.create(bytes))).message;
            assertNull(decoded.getOperation());
            assertNull(decoded.getType());
            assertArrayEquals(bytes, decoded.getLV().copyValue());
        }
    }
}
