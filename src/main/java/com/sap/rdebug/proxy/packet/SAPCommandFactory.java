/*
 * Builds and parses packets in the JDWP wire layout: an 11-byte header holding a big-endian length
 * at bytes 0 to 3, an id at 4 to 7, a flag at 8 and command set and command bytes at 9 and 10.
 * Packets whose command set byte equals SAP_CMD_GROUP carry the proxy's own commands (pairs,
 * collections, pings, serialized objects, handshakes, messages and compressed packets), which
 * createSAPCommand rebuilds from received bytes and the create methods build for sending. Ids for
 * outgoing proxy commands come from one static counter, drawn under the class lock. The command,
 * reply and event views read ids at offsets found from an IDSizes object, so the ID_SIZES reply
 * must be turned into IDSizes before they are used. Most views wrap the caller's byte array
 * instead of copying it, so changes such as setId show through every view of the same array.
 */
package com.sap.rdebug.proxy.packet;

import com.sap.rdebug.proxy.IVersion;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This factory provides methods to access functionality for handling jdwp and sap specific packets.
 */
public final class SAPCommandFactory {

    /** logging and tracing **/
    private final static Location T = Location.getLocation(SAPCommandFactory.class);

    /**
     * The 14-character ASCII greeting that the JDWP standard exchanges before any packet;
     * isHandshake compares raw bytes against it.
     */
    public final static String JDWP_HANDSHAKE = "JDWP-Handshake";

    /**
     * Compared as a signed byte, so received packets match when byte 9 holds the unsigned value
     * 0xF0; isSAPCommand relies on this exact comparison.
     */
    public final static byte SAP_CMD_GROUP = -16; /* sap cmd = f0, 240 */
    /**
     * Header offsets: command set at 9, command at 10, flag at 8 and the 4-byte id at 4, following
     * the 4-byte length at 0.
     */
    public final static int POS_CMD_GROUP = 9;
    public final static int POS_CMD = 10;
    public final static int POS_FLAG = 8;
    public final static int POS_ID = 4;

    /**
     * Every payload in this class starts at this offset: 4 length bytes, 4 id bytes, 1 flag byte
     * and 2 command bytes.
     */
    public final static int HEADER_LENGTH = 11;
    /**
     * Only the high bit, 0x80, is tested; the flag byte is masked with it, so other flag bits
     * never change whether a packet counts as a reply.
     */
    public final static byte REPLY_FLAG = -128;

    /**
     * Shared source of ids for outgoing proxy commands; every read-and-increment happens inside a
     * static synchronized method, which locks the class object, so concurrent callers never get
     * the same id until the int wraps past Integer.MAX_VALUE.
     */
    private static int sapCommandId = 1;
    /**
     * Number of payload bytes that appendData prints as decimal numbers; any negative value prints
     * the whole packet.
     */
    private static int jdwpByteLogDepth = -1;
    /**
     * Number of payload bytes that appendData prints as characters; negative prints all, and -2
     * also collapses each run of unreadable bytes into a single marker.
     */
    private static int jdwpStringLogLength = -2;

    /**
     * Checks if the byte array is a handshake or not
     * @param handshake the byte array
     * @return true if byte array is handshake
     */
    public static boolean isHandshake(byte[] handshake) {
        // The length check avoids decoding arrays that cannot match, and a null array falls
        // through to false.
        if (handshake != null && handshake.length == JDWP_HANDSHAKE.length()) {
            try {
                String hs = new String(handshake, "UTF-8");
                return JDWP_HANDSHAKE.equals(hs);
            } catch (UnsupportedEncodingException ex) {
                // Java platforms are required to support UTF-8, so this branch is not expected to
                // run; if it did, the method returns false.
                T.catching(ex);
            }
        }
        return false;
    }

    /**
     * Defines how much of a jdwp command should be logged.
     * @param byteLogLength
     * @param stringLogLength
     */
    public static void setJDWPCommandTraceParameters(int byteLogLength, int stringLogLength) {
        // Clamps the settings to their meaningful ranges: setJDWPCommandTraceParameters(-5, -5)
        // stores -1 and -2, so all bytes are printed and unreadable runs are collapsed. The static
        // fields affect the toString output of every packet built afterwards.
        jdwpByteLogDepth = Math.max(byteLogLength, -1);
        jdwpStringLogLength = Math.max(stringLogLength, -2);
    }

    /**
     * Creates a composed ISAPCmdPair based on the two contained packets.
     * This composed packet can be send over the wire.
     * @param command the jdwp command
     * @param reply the jdwp reply
     * @return a SAP specific pair command
     */
    public static ISAPCmdPair createCommandPair(IJDWPPacket command, IJDWPPacket reply) {
        // The combined byte form is not built here; CommandPair builds it on the first header
        // access and draws its id then.
        return new CommandPair(command, reply);
    }

    /**
     * Returns null for packets outside SAP_CMD_GROUP and for unknown command numbers, so callers
     * must check the result. Each wrapper is built over packet.getBytes(); this method makes no
     * copy.
     */
    public static ISAPCmd createSAPCommand(IJDWPPacket packet) {
        ISAPCmd ret = null;
        if (packet.isSAPCommand()) {
            switch (packet.getCommandNumber()) {
                case SAPCmd.CMD_COLLECTION:
                    ret = new SAPCollectionCommand(packet);
                    break;
                case SAPCmd.CMD_PAIR:
                    ret = new CommandPair(packet);
                    break;
                // Ping and pong share one class; SAPPing.isAnswer tells them apart later by the
                // command byte.
                case SAPCmd.PING_OF_DEATH:
                    ret = new SAPPing(packet);
                    break;
                case SAPCmd.PONG_OF_LIVE:
                    ret = new SAPPing(packet);
                    break;
                // The byte constructor leaves the transferred object unset, so it is only
                // deserialized when getTransferedObject is first called.
                case SAPCmd.OBJECT_TRANSFER:
                    ret = new SAPObjectTransferCmd(packet.getBytes());
                    break;
                case SAPCmd.COMPRESSED_CMD:
                    ret = new SAPCompressedCommand(packet.getBytes());
                    break;
                // The received handshake keeps its wire id; its version object is deserialized
                // only when getVersion is called.
                case SAPCmd.HANDSHAKE:
                    ret = new SAPHandshake(packet);
                    break;
                case SAPCmd.MESSAGE:
                    ret = new SAPMessage(packet);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Serializes the object at once and draws a new id; an object that cannot be serialized raises
     * IllegalArgumentException here.
     */
    public static ISapCmdObjectTransfer createObjectTransferCommand(Serializable object) {
        return new SAPObjectTransferCmd(object);
    }

    /**
     * The list is kept by reference and packed only on the first header access, so entries added
     * before that are included; each entry must be an IJDWPPacket or packing fails with a
     * ClassCastException.
     */
    public static ISAPCmdCollection createCollectionCommand(byte type, List commands) {
        return new SAPCollectionCommand(type, commands);
    }

    /**
     * Synchronized together with the other id-drawing methods, so the packet id is unique among
     * the ids drawn from sapCommandId.
     */
    public static synchronized ISAPCmdPing createPingCommand(int size) {
        IJDWPPacket packet = preparePingCommand(size);
        packet.setId(sapCommandId++);
        return new SAPPing(packet);
    }

    /**
     * The pong copies the request's id so the peer can match it to its ping; no id is drawn from
     * the counter, so this method need not be synchronized.
     */
    public static ISAPCmdPing createPingReply(int requestId, int size) {
        IJDWPPacket packet = preparePingCommand(size);
        packet.setId(requestId);

        // set the correct command byte
        packet.getBytes()[POS_CMD] = SAPCmd.PONG_OF_LIVE;
        // Only the command byte differs from a ping; length, group, flag and id are already set by
        // preparePingCommand and setId.
        return new SAPPing(packet);
    }

    /**
     * Extracts all jdwp events from a jdwp composite event packet.
     * @param jdwpEvent the jdwp composite event packet
     * @param idSizes id sizes definition
     * @return a list of jdwp events
     */
    public static IJDWPEvent[] createJDWPEvents(IJDWPPacket jdwpEvent, IDSizes idSizes) {
        // Without id sizes the widths of thread, location and type ids are unknown, so no event
        // boundaries can be found and an empty array is returned.
        if (idSizes == null) {
            return new IJDWPEvent[0];
        }

        // In a JDWP composite event the payload holds a one-byte suspend policy and then a
        // four-byte event count, which explains the start index 12 below (header 11 plus that
        // byte).
        int noOfEvents = 0;
        byte[] packet = jdwpEvent.getBytes();
        int dataIndex = 12;

        // get number of events
        noOfEvents = getInt(packet, dataIndex);
        dataIndex += 4;

        // extract single events from composite event
        IJDWPEvent[] events = new IJDWPEvent[noOfEvents];
        // Each case below records the event at its kind byte, then moves dataIndex past exactly
        // the fields that kind carries in JDWP; an advance that is off by one byte shifts every
        // later event.
        int eventKind = 0;
        IJDWPEvent event = null;
        for (int i = 0; i < noOfEvents; i++) {
            // Read unsigned so that kinds above 127 would still be compared as positive values.
            eventKind = packet[dataIndex] & 0xFF;
            switch (eventKind) {
                case 1: // SINGLE_STEP
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    break;
                case 2: // BREAKPOINT
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    break;
                case 4: // EXCEPTION
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    dataIndex += idSizes.taggedObjectIdSize; // exception id
                    dataIndex += idSizes.locationIdSize; // catchLocation
                    break;
                // Example: a thread start at index 16 with objectIdSize 8 ends at 16 + 1 + 4 + 8,
                // so the next event's kind byte is read at 29.
                case 6: // THREAD_START
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    break;
                case 7: // THREAD_DEATH
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    break;
                case 8:  // CLASS_PREPARE
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex++; // ref type tag
                    dataIndex += idSizes.referenceTypeIdSize; // typeID
                    // The signature is a length-prefixed string whose size comes from the data;
                    // for "Ljava/lang/Object;" the length field holds 18, so the index moves 4 +
                    // 18 bytes and then 4 more past the status int.
                    int stringlength = getInt(packet, dataIndex); // String length
                    dataIndex += 4; // String length field
                    dataIndex += stringlength; // Signature
                    dataIndex += 4; // status
                    break;
                case 9:  // CLASS_UNLOAD
                    // Class unload has no thread id after the request id, so it gets the
                    // signature-reading view instead of EventInThread.
                    event = new EventClassUnload(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    stringlength = getInt(packet, dataIndex); // String length
                    dataIndex += 4; // String length field
                    dataIndex += stringlength; // Signature
                    break;
                case 20: // FIELD ACCESS
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    dataIndex++; // ref type tag
                    dataIndex += idSizes.referenceTypeIdSize; // typeID
                    dataIndex += idSizes.fieldIdSize; // fieldID
                    dataIndex += idSizes.taggedObjectIdSize; // object
                    break;
                case 21: // FIELD MODIFICATION
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    dataIndex++; // ref type tag
                    dataIndex += idSizes.referenceTypeIdSize; // typeID
                    dataIndex += idSizes.fieldIdSize; // fieldID
                    dataIndex += idSizes.taggedObjectIdSize; // object
                    // The new value is tagged, so its size depends on its tag byte; Value reports
                    // the tag plus data length, e.g. 5 for an int and 1 + objectIdSize for an
                    // object.
                    IJDWPValue val = createValue(packet, dataIndex, idSizes);
                    dataIndex += val.getLength();
                    break;
                case 30: // EXCEPTION_CATCH
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    dataIndex += idSizes.taggedObjectIdSize; // exception id
                    dataIndex += idSizes.locationIdSize; // catchLocation
                    break;
                case 40: // METHOD ENTRY
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location
                    break;
                case 41: // METHOD EXIT
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    dataIndex += idSizes.locationIdSize; // location

                    break;
                case 90: // VM_START
                    event = new EventInThread(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    dataIndex += idSizes.objectIdSize; // threadId
                    break;
                case 99: // VM_DEATH 99
                    // VM death carries only kind and request id, so the plain event view is
                    // enough.
                    event = new JDWPEvent(idSizes, dataIndex, packet);
                    dataIndex++; // kind
                    dataIndex += 4; // requestId
                    break;
                default:
                    // The length of an unknown kind cannot be known, so parsing stops here; the
                    // returned array keeps null at this slot and at every later one.
                    T.warningT("EventKind: " + eventKind + " cannot be interpreted");
                    return events;
            }
            // Each event keeps a reference to the shared packet array and its own start index, and
            // its accessors decode fields from them on demand.
            events[i] = event;
            event = null;
        }
        return events;
    }

    /**
     * Deflates the whole packet, header included, and draws a new id; a failure while writing or
     * closing the deflating stream surfaces as JDWPException.
     */
    public static ISAPCompressedCommand createCompressedCommand(IJDWPPacket packet) throws JDWPException {
        return new SAPCompressedCommand(packet);
    }

    /**
     * Creates the complete package for a ping command.
     * @param size the size of the datablock
     * @return ping command
     */
    private static IJDWPPacket preparePingCommand(int size) {
        // Sizes up to HEADER_LENGTH give a header-only packet: size 5 gives 11 bytes, while size
        // 100 gives 111 bytes, 100 of them random payload.
        int length = size > HEADER_LENGTH ? HEADER_LENGTH + size : HEADER_LENGTH;
        byte[] cmd = new byte[length];
        if (size > HEADER_LENGTH) {
            // fill rest randomly
            Random random = new Random();
            // The random fill also covers the header, so the following lines overwrite length,
            // group, command and flag; the id bytes stay random until each caller sets them.
            random.nextBytes(cmd);
        }
        // length first
        putLength(length, cmd);
        cmd[POS_CMD_GROUP] = SAP_CMD_GROUP;
        cmd[POS_CMD] = SAPCmd.PING_OF_DEATH;
        // Flag 0 marks a command rather than a reply, so createJDWPPacket returns a plain
        // JDWPPacket.
        cmd[POS_FLAG] = 0;
        IJDWPPacket ret = createJDWPPacket(cmd);

        return ret;
    }

    /**
     * Create a simple jdwp packet based on the byte array.
     * @param cmd a complete jdwp package in byte[] format
     * @return the jdwp packet
     */
    public static IJDWPPacket createJDWPPacket(byte[] cmd) {
        // The array is wrapped, not copied. A null array throws NullPointerException on the flag
        // read, an array of up to 8 bytes an ArrayIndexOutOfBoundsException, and one of 9 or 10
        // bytes is rejected by the JDWPPacket constructor.
        if ((cmd[POS_FLAG] & REPLY_FLAG) == REPLY_FLAG) {
            return new ReplyPacket(cmd);
        } else {
            return new JDWPPacket(cmd);
        }
    }

    /**
     * Creates a JDWP thread reference command.
     * @param packet
     * @param idSizes
     * @return a JDWP thread reference command
     */
    public static IJDWPThreadRefCmd createThreadReferenceCommand(IJDWPPacket packet, IDSizes idSizes) {
        // The view reads from the same byte array as the given packet; idSizes decides how many
        // bytes after the header form the thread id.
        return new ThreadRefCommandPacket(packet.getBytes(), idSizes);
    }

    public static IJDWPObjectRefCmd createObjectReferenceCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new ObjectRefCommandPacket(packet.getBytes(), idSizes);
    }

    public static IJDWPObjectRefCmd.GetValues createObjectRefGetValuesCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new ObjectRefGetValuesPacket(packet.getBytes(), idSizes);
    }

    public static IJDWPReferenceTypeCmd createReferenceTypeCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new RefTypeCommandPacket(packet.getBytes(), idSizes);
    }

    public static IJDWPReferenceTypeCmd.GetValues createRefTypeGetValuesCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new RefTypeGetValuesPacket(packet.getBytes(), idSizes);
    }

    /**
     * The tagged values are not decoded here but on the first call to getValues or getNoOfValues.
     */
    public static IJDWPGetValuesReply createGetValuesReply(IJDWPPacket replyPacket, IDSizes idSizes) {
        return new GetValuesReplyPacket(replyPacket, idSizes);
    }

    public static IJDWPArrayRefCmd createArrayReferenceCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new ArrayRefCommandPacket(packet.getBytes(), idSizes);
    }

    public static IJDWPArrayRefCmd.GetValues createArrayRefGetValuesCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new ArrayRefGetValuesCommand(packet.getBytes(), idSizes);
    }

    public static IJDWPStackFrameCmd createStackFrameCommand(IJDWPPacket packet, IDSizes idSizes) {
        return new StackFrameCommandPacket(packet.getBytes(), idSizes);
    }

    /**
     * The view reads the new request id from the four bytes after the header of the given reply.
     */
    public static IJDWPEventRequestReplyPacket createEventRequestReplyPacket(IJDWPReplyPacket packet) {
        return new EventRequestReplyPacket(packet.getBytes());
    }

    /**
     * The packet carries a serialized Version.VERSION; the id is drawn under the class lock like
     * every other outgoing proxy command.
     */
    public static synchronized ISAPHandshake createSAPHandshake() {
        ISAPHandshake handshake = new SAPHandshake();
        handshake.setId(sapCommandId++);
        return handshake;
    }

    /**
     * Encodes the text as UTF-8 with its severity byte and draws an id; a null message or severity
     * fails while the packet is built.
     */
    public static synchronized ISAPCmdMessage createSAPMessage(ISAPCmdMessage.Severity severity, String message) {
        ISAPCmdMessage sapMessage = new SAPMessage(severity, message);
        sapMessage.setId(sapCommandId++);
        return sapMessage;
    }

    /**
     * Only the reply flag is checked here; reading the sizes from the payload is left to the
     * IDSizes constructor.
     */
    public static IDSizes createNewIdSizes(IJDWPPacket idSizesReply) throws JDWPException {
        if (!idSizesReply.isReplyPacket()) {
            throw new JDWPException("Not valid ID_SIZES reply packet, no reply packet: " + idSizesReply);
        }
        return new IDSizes(idSizesReply);
    }

    /**
     * Writes the length into first four bytes of the target packet
     * @param length
     * @param target
     */
    private static void putLength(int length, byte[] target) {
        // Big-endian, most significant byte first: a length of 300 is written as 0, 0, 1, 44.
        target[3] = (byte) (length & 0xFF);
        target[2] = (byte) ((length >>> 8) & 0xFF);
        target[1] = (byte) ((length >>> 16) & 0xFF);
        target[0] = (byte) ((length >>> 24) & 0xFF);
    }

    /**
     * Static synchronized like the public id-drawing methods, so nested classes and factory
     * methods all draw from sapCommandId under the same lock.
     */
    private static synchronized int getNextCommandId() {
        return sapCommandId++;
    }

    /**
     * Writes the given int into the packet
     * @param value the int value to write
     * @param pos the start position to write the int
     * @param target the packet
     */
    private static void putInt(int value, int pos, byte[] target) {
        // Same big-endian layout as putLength but at any offset; pos + 3 must lie inside the
        // array.
        target[pos + 3] = (byte) (value & 0xFF);
        target[pos + 2] = (byte) ((value >>> 8) & 0xFF);
        target[pos + 1] = (byte) ((value >>> 16) & 0xFF);
        target[pos] = (byte) ((value >>> 24) & 0xFF);
    }

    /**
     * Returns the int at the given position, uses four bytes starting from startpos.
     * @param source
     * @param startpos
     * @return int value
     */
    static int getInt(byte[] source, int startpos) {
        // Masking each byte with 0xFF stops sign extension before the shift: bytes 0, 0, 1, 44
        // give 300, and four bytes of 0xFF give -1.
        int result = (((source[startpos] & 0xFF) << 24) +
                ((source[startpos + 1] & 0xFF) << 16) +
                ((source[startpos + 2] & 0xFF) << 8) +
                (source[startpos + 3] & 0xFF));
        return result;
    }

    /**
     * Returns the long at the given position, uses length bytes starting from startpos.
     * @param source
     * @param startpos
     * @return long value
     */
    static long getLong(byte[] source, int startpos, int length) {
        // Reads length bytes big-endian, so ids of any configured width fit: bytes 0, 0, 1, 0 with
        // length 4 give 256. Length 0 returns 0, and an 8-byte value with its top bit set comes
        // back negative.
        long ret = 0;
        for (int i = 0; i < length; i++) {
            ret <<= 8;
            ret += source[startpos + i] & 0xFF;
        }
        return ret;
    }

    /**
     * Returns the String at the given position, first 4 bytes represents length,
     * followed by string data.
     * @param source
     * @param startPos
     * @return the String
     */
    static String getString(byte[] source, int startPos) {
        // The string's size comes from its 4-byte prefix; a negative prefix or one reaching past
        // the array makes the String constructor throw IndexOutOfBoundsException.
        int length = SAPCommandFactory.getInt(source, startPos);
        try {
            String ret = new String(source, startPos + 4, length, "UTF-8");
            return ret;
        } catch (UnsupportedEncodingException ex) {
            T.traceThrowableT(500, "UTF-8 is not supported", ex);
        }
        // Only reached when UTF-8 decoding is reported unsupported, which Java platforms are
        // required not to do.
        return "";
    }

    private static IJDWPValue createValue(byte[] source, int startpos, IDSizes idSizes) {
        return new Value(source, startpos, idSizes);
    }

    /**
     * The value count is an int at startPos and the values follow back to back; since each value's
     * size depends on its tag, every offset is found by adding the lengths of the values before
     * it.
     */
    private static IJDWPValue[] createValues(byte[] source, int startPos, IDSizes idSizes) {
        int values = getInt(source, startPos);
        int currentIndex = startPos + 4;
        IJDWPValue[] valueList = new IJDWPValue[values];

        for (int i = 0; i < values; i++) {
            valueList[i] = createValue(source, currentIndex, idSizes);
            currentIndex += valueList[i].getLength();
        }
        return valueList;

    }

    /**
     * Decodes one JDWP tagged value: a tag byte followed by data whose size the tag decides. Only
     * object-like tags record an id; primitive values are measured but not read.
     */
    private static class Value implements IJDWPValue {

        private final int length;
        private final long objectId;
        private final int tag; // this denotes the type of the value

        private Value(byte[] source, int startpos, IDSizes idSizes) {
            // 1 gibt an, um was für ein Wert es sich handelt
            this.tag = source[startpos] & 0xFF;
            int valLength = 0;
            long oId = -1;
            // Each case maps a JDWP tag to its data size; a tag that is not listed, like void, is
            // counted as the tag byte alone.
            switch (tag) {
                case 90: // boolean
                    valLength = 1;
                    break;
                case 66: // byte
                    valLength = 1;
                    break;
                case 67: // char
                    valLength = 2;
                    break;
                case 83: // short
                    valLength = 2;
                    break;
                case 73: // int
                    valLength = 4;
                    break;
                case 70: // float
                    valLength = 4;
                    break;
                case 74: // long
                    valLength = 8;
                    break;
                case 68: // double
                    valLength = 8;
                    break;
                // Every object-like tag stores an id of objectIdSize bytes directly after the tag,
                // read here as an unsigned big-endian number.
                case 91: // array
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 76: // object
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 115: // string
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 116: // thread
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 103: // thread group
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 108: // class loader
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 99: // class object
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 86: // void
                // es kommt nichts mehr
                default:
                    valLength = 0;
                    break;
            }
            // Example: an int value gives length 5, an object with 8-byte ids gives 9, and void or
            // an unknown tag gives 1; callers step through value lists by this length.
            this.length = valLength + 1; // +1 for type
            // Stays -1 for primitive and unknown tags, since no id was read for them.
            this.objectId = oId;
        }

        @Override
        public int getLength() {
            return length;
        }

        @Override
        public long getObjectId() {
            return objectId;
        }

        @Override
        public int getType() {
            return tag;
        }
    }

    /**
     * Joins a request and its reply into one proxy packet whose payload is the two complete JDWP
     * packets back to back; every header accessor delegates to a lazily built combined packet.
     */
    private static class CommandPair implements ISAPCmdPair {

        private IJDWPPacket command = null;
        private IJDWPPacket reply = null;
        /**
         * Cache of the combined packet, built once by getCommandPacket; setId changes the id
         * inside this cached packet.
         */
        private IJDWPPacket completePacket = null;

        private CommandPair(IJDWPPacket command, IJDWPPacket reply) {
            this.command = command;
            this.reply = reply;
        }

        /**
         * Creates a ISAPPair Command out of a composed IJDWPPacket.
         * @param commandPair a composed SAP pair command
         */
        private CommandPair(IJDWPPacket commandPair) {
            // Each inner packet begins with its own length field, so no extra framing is needed.
            // Example: for a 46-byte pair, the request length is read at 11 as 20 and the reply
            // length at 31 as 15.
            byte[] pairPacket = commandPair.getBytes();

            int commandLength = getInt(pairPacket, HEADER_LENGTH);
            byte[] commandPacket = new byte[commandLength];
            // Copying gives each inner packet its own array, so later changes to it never touch
            // the received pair bytes.
            System.arraycopy(commandPair.getBytes(), HEADER_LENGTH, commandPacket, 0, commandPacket.length);
            command = createJDWPPacket(commandPacket);

            int replyLength = getInt(pairPacket, HEADER_LENGTH + commandLength);
            byte[] replyPacket = new byte[replyLength];
            System.arraycopy(commandPair.getBytes(), HEADER_LENGTH + commandLength, replyPacket, 0, replyPacket.length);
            reply = createJDWPPacket(replyPacket);
        }

        @Override
        public IJDWPPacket getRequest() {
            return command;
        }

        @Override
        public IJDWPPacket getReply() {
            return reply;
        }

        /**
         * Synchronized so two threads cannot build the bytes twice and draw two ids. For a pair
         * parsed from the wire the cache also starts empty, so its bytes are rebuilt from the
         * inner packets and get a fresh id.
         */
        private synchronized IJDWPPacket getCommandPacket() {
            if (completePacket != null) {
                return completePacket;
            }

            byte[] commandPacket = command.getBytes();
            byte[] replyPacket = reply.getBytes();
            // Example: a 20-byte request and a 15-byte reply give 11 + 20 + 15 = 46 bytes; byte 8
            // stays 0, so the combined packet counts as a command.
            byte[] result = new byte[HEADER_LENGTH + commandPacket.length + replyPacket.length];

            // copy request
            System.arraycopy(commandPacket, 0, result, HEADER_LENGTH, commandPacket.length);

            // copy reply
            System.arraycopy(replyPacket, 0, result, HEADER_LENGTH + commandPacket.length, replyPacket.length);

            result[POS_CMD_GROUP] = SAP_CMD_GROUP;
            result[POS_CMD] = SAPCmd.CMD_PAIR;

            putLength(result.length, result);

            IJDWPPacket newPacket = createJDWPPacket(result);
            // The first call to any header accessor fixes the id, because each of them goes
            // through this method.
            newPacket.setId(getNextCommandId());
            completePacket = newPacket;
            return newPacket;
        }

        @Override
        public int getId() {
            return getCommandPacket().getId();
        }

        @Override
        public void setId(int id) {
            getCommandPacket().setId(id);
        }

        @Override
        public byte getFlag() {
            return getCommandPacket().getFlag();
        }

        @Override
        public byte getCommandSet() {
            return getCommandPacket().getCommandSet();
        }

        @Override
        public byte getCommandNumber() {
            return getCommandPacket().getCommandNumber();
        }

        @Override
        public int getCommand() {
            return getCommandPacket().getCommand();
        }

        @Override
        public int getSize() {
            return getCommandPacket().getSize();
        }

        @Override
        public byte[] getBytes() {
            return getCommandPacket().getBytes();
        }

        @Override
        public boolean isReplyPacket() {
            return getCommandPacket().isReplyPacket();
        }

        @Override
        public boolean isSAPCommand() {
            return getCommandPacket().isSAPCommand();
        }

        @Override
        public boolean isIdentical(IJDWPPacket other) {
            return getCommandPacket().isIdentical(other);
        }
    }

    /**
     * A ping is an ordinary packet whose payload is random filler; only the command byte
     * distinguishes the request from its answer.
     */
    private static class SAPPing extends JDWPPacket implements ISAPCmdPing {

        private SAPPing(byte[] packet) {
            super(packet);
        }

        private SAPPing(IJDWPPacket packet) {
            super(packet.getBytes());
        }

        @Override
        public boolean isAnswer() {
            // True only for packets whose command byte is PONG_OF_LIVE, the byte createPingReply
            // writes.
            return getBytes()[POS_CMD] == SAPCmd.PONG_OF_LIVE;
        }

        @Override
        public String toString() {
            String msg = isAnswer() ? "SAP Pong Cmd. Id:" : "SAP Ping Cmd. Id:";
            return msg + getId();
        }
    }

    /**
     * Bundles any number of packets, each prefixed by nothing but its own JDWP length field,
     * behind one type byte placed right after the header.
     */
    private static class SAPCollectionCommand implements ISAPCmdCollection {

        private List containedPackets = null;
        private byte type;
        private IJDWPPacket collectionPacket = null;

        /**
         * A parsed collection keeps the received packet as its byte form, so its id and bytes stay
         * as they came off the wire.
         */
        private SAPCollectionCommand(IJDWPPacket collectionPacket) {
            this.collectionPacket = collectionPacket;
            containedPackets = new ArrayList();

            byte[] packet = collectionPacket.getBytes();
            this.type = packet[HEADER_LENGTH];

            int packetPointer = HEADER_LENGTH + 1;
            // Example: 43 bytes holding packets of 11 and 20 bytes move the pointer 12, 23, 43 and
            // stop; nested proxy commands become their wrapper classes, and an unknown nested
            // command number adds null to the list.
            while (packetPointer < packet.length) {
                int nextPacketSize = getInt(packet, packetPointer);
                byte[] nextPacketBytes = new byte[nextPacketSize];
                System.arraycopy(packet, packetPointer, nextPacketBytes, 0, nextPacketBytes.length);
                packetPointer += nextPacketSize;
                IJDWPPacket nextPacket = createJDWPPacket(nextPacketBytes);

                if (nextPacket.isSAPCommand()) {
                    containedPackets.add(createSAPCommand(nextPacket));
                } else {
                    containedPackets.add(nextPacket);
                }
            }
        }

        /**
         * Built for sending; the bytes and the id are produced on the first header access.
         */
        private SAPCollectionCommand(byte type, List commands) {
            this.containedPackets = commands;
            this.type = type;
        }

        @Override
        public List getContainedPackets() {
            return containedPackets;
        }

        /**
         * Returns the received packet as is for parsed collections; otherwise packs the list once
         * and caches the result, so later list changes are not reflected.
         */
        private synchronized IJDWPPacket getCommandPacket() {
            if (collectionPacket != null) {
                return collectionPacket;
            }
            IJDWPPacket packetToAdd = null;
            int allPacketsSize = 0;
            for (Iterator i = containedPackets.iterator(); i.hasNext();) {
                packetToAdd = (IJDWPPacket) i.next();
                // Sizes come from getSize, while the copy below uses getBytes; the two must agree
                // for every entry or the array is too short or has a gap.
                allPacketsSize += packetToAdd.getSize();
            }
            // calculate new command size, add sap header (11) and command type (1)
            byte[] commandPacket = new byte[HEADER_LENGTH + 1 + allPacketsSize];
            // Example: type 1 with packets of 11 and 20 bytes gives a 43-byte array, with the type
            // at 11 and the packets at 12 and 23.
            commandPacket[HEADER_LENGTH] = type;
            int insertPointer = HEADER_LENGTH + 1;
            for (Iterator i = containedPackets.iterator(); i.hasNext();) {
                packetToAdd = (IJDWPPacket) i.next();
                byte[] bytesToAdd = packetToAdd.getBytes();
                System.arraycopy(bytesToAdd, 0, commandPacket, insertPointer, bytesToAdd.length);
                insertPointer += bytesToAdd.length;
            }
            putLength(commandPacket.length, commandPacket);
            commandPacket[POS_CMD_GROUP] = SAP_CMD_GROUP;
            commandPacket[POS_CMD] = SAPCmd.CMD_COLLECTION;
            IJDWPPacket result = createJDWPPacket(commandPacket);
            // Each newly packed collection draws its own id from the shared counter.
            result.setId(getNextCommandId());
            collectionPacket = result;
            return result;
        }

        @Override
        public byte getType() {
            return type;
        }

        @Override
        public int getId() {
            return getCommandPacket().getId();
        }

        @Override
        public void setId(int id) {
            getCommandPacket().setId(id);
        }

        @Override
        public byte getFlag() {
            return getCommandPacket().getFlag();
        }

        @Override
        public byte getCommandSet() {
            return getCommandPacket().getCommandSet();
        }

        @Override
        public byte getCommandNumber() {
            return getCommandPacket().getCommandNumber();
        }

        @Override
        public int getCommand() {
            return getCommandPacket().getCommand();
        }

        @Override
        public int getSize() {
            return getCommandPacket().getSize();
        }

        @Override
        public byte[] getBytes() {
            return getCommandPacket().getBytes();
        }

        @Override
        public boolean isReplyPacket() {
            return getCommandPacket().isReplyPacket();
        }

        @Override
        public boolean isSAPCommand() {
            return getCommandPacket().isSAPCommand();
        }

        @Override
        public boolean isIdentical(IJDWPPacket other) {
            return getCommandPacket().isIdentical(other);
        }

        @Override
        public String toString() {
            return getClass().getName() + " Id: " + getId() + " Type: " + getType();
        }
    }

    /**
     * Carries one Java-serialized object as the payload after the header, so both peers must have
     * compatible classes.
     */
    private static class SAPObjectTransferCmd extends JDWPPacket implements ISapCmdObjectTransfer {

        private Serializable transferObject;

        // Only the proxy's own classes and the basic Java types they are built from are read back.
        private static final ObjectInputFilter TRANSFER_FILTER =
                ObjectInputFilter.Config.createFilter("com.sap.rdebug.**;java.lang.*;java.util.*;!*");

        /**
         * Serializes into memory and prefixes the result with a proxy header; HANDSHAKE packets
         * reuse this and only change the command byte.
         */
        private static byte[] createPacketBytes(Serializable obj) {
            // Serialize the Object into byte[].
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(obj);
                } catch (IOException e) {
                    T.traceThrowableT(500,
                            SAPObjectTransferCmd.class + ": Unable to serialize contained Object", e);
                    // A serialization failure such as a non-serializable field becomes an
                    // unchecked exception, so callers get no packet and no id is drawn.
                    throw new IllegalArgumentException("Unable to serialize contained Object", e);
                }
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    // no should happen
                }
            }
            // The serialized bytes start at HEADER_LENGTH, which is where deserializeObject later
            // starts reading.
            byte[] objData = bos.toByteArray();

            //sap packet
            byte[] ret = new byte[HEADER_LENGTH + objData.length];
            System.arraycopy(objData, 0, ret, HEADER_LENGTH, objData.length);
            putLength(ret.length, ret);
            ret[POS_CMD_GROUP] = SAP_CMD_GROUP;
            ret[POS_CMD] = SAPCmd.OBJECT_TRANSFER;
            // Flag 0 keeps the packet a command, so createJDWPPacket wraps it as a plain packet.
            ret[POS_FLAG] = 0;
            return ret;
        }

        /**
         * Returns null when the stream cannot be read, a class cannot be found or the filter
         * rejects a class. The filter allows com.sap.rdebug and its subpackages and classes
         * directly in java.lang or java.util, and rejects every other class.
         */
        private static Serializable deserializeObject(byte[] seriData, int offset, int length) {
            Serializable ret = null;
            ByteArrayInputStream bin = new ByteArrayInputStream(seriData, offset, length);
            try {
                try {
                    ObjectInputStream oin = new ObjectInputStream(bin);
                    oin.setObjectInputFilter(TRANSFER_FILTER);
                    ret = (Serializable) oin.readObject();
                } catch (IOException e) {
                    T.traceThrowableT(500,
                            SAPObjectTransferCmd.class + ": Unable to deserialize contained Object", e);
                } catch (ClassNotFoundException e) {
                    T.traceThrowableT(500,
                            SAPObjectTransferCmd.class + ": Unable to deserialize contained Object", e);
                }
            } finally {
                try {
                    bin.close();
                } catch (IOException e) {
                    // no should happen
                }
            }
            return ret;
        }

        /**
         * The object is kept so that the sender's getTransferedObject returns it without
         * deserializing.
         */
        private SAPObjectTransferCmd(Serializable object) {
            super(createPacketBytes(object));
            setId(getNextCommandId());

            this.transferObject = object;
        }

        /**
         * Used for received packets; the object is decoded on demand.
         */
        private SAPObjectTransferCmd(byte[] packetBytes) {
            super(packetBytes);
        }

        @Override
        public Serializable getTransferedObject() {
            // A failed deserialization leaves the field null, so the next call tries again and
            // again returns null on failure.
            if (transferObject == null) {
                byte[] packet = getBytes();
                transferObject = deserializeObject(packet, HEADER_LENGTH, packet.length - HEADER_LENGTH);
            }
            return transferObject;
        }

        /**
         * Replaces the numeric and character dump in toString, since serialized bytes are not
         * readable.
         */
        void appendData(StringBuilder buffer) {
            buffer.append("serialized object data (not shown) ...");
        }
    }

    /**
     * Same encoding as an object transfer, with a version object as payload and HANDSHAKE as the
     * command byte.
     */
    private static class SAPHandshake extends SAPObjectTransferCmd implements ISAPHandshake {

        private static byte[] preparePacket(IVersion version) {
            byte[] cmd = SAPObjectTransferCmd.createPacketBytes(version);
            // The packet is built as an object transfer first, so the command byte must be
            // overwritten before it is wrapped.
            cmd[POS_CMD] = SAPCmd.HANDSHAKE;
            return cmd;
        }

        private SAPHandshake() {
            // No id is drawn here; createSAPHandshake sets it after construction.
            super(preparePacket(Version.VERSION));
        }

        private SAPHandshake(IJDWPPacket packet) {
            super(packet.getBytes());
        }

        @Override
        public IVersion getVersion() {
            // Null when the payload could not be deserialized; a payload that is not an IVersion
            // throws ClassCastException.
            return (IVersion) super.getTransferedObject();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append(" ").append(getVersion());
            return sb.toString();
        }
    }

    /**
     * Payload layout: one severity byte at 11, a 4-byte text length at 12 and the UTF-8 text from
     * 16.
     */
    private static class SAPMessage extends JDWPPacket implements ISAPCmdMessage {

        // the SAPHeader (with length, id and group/cmd byte) is 11 bytes long,
        // so the severity byte is stored first and directly attached to it
        private final static int POS_SEVERITY_BYTE = HEADER_LENGTH;
        // +1 for the severity byte; therefore the actual message string will begin at 12
        private final static int POS_MESSAGE_STRING = HEADER_LENGTH + 1;

        private final static String ENCODING = "UTF-8";

        /**
         * Example: the message "hi" encodes to 2 bytes, so the packet is 11 + 1 + 4 + 2 = 18 bytes
         * long, with length 2 written at 12.
         */
        private static byte[] preparePacket(ISAPCmdMessage.Severity severity, String message) {
            // extract message bytes
            byte[] msgBytes = new byte[0];
            try {
                msgBytes = message.getBytes(ENCODING);
            } catch (UnsupportedEncodingException ex) {
                T.catching(ex);
            }
            // Counts the 4-byte length prefix together with the text bytes.
            int stringLength = msgBytes.length + 4;
            byte[] result = new byte[HEADER_LENGTH + 1 + stringLength];

            putLength(result.length, result);
            result[POS_CMD_GROUP] = SAP_CMD_GROUP;
            result[POS_CMD] = SAPCmd.MESSAGE;
            result[POS_SEVERITY_BYTE] = severity.getSeverity();
            putInt(msgBytes.length, POS_MESSAGE_STRING, result);
            System.arraycopy(msgBytes, 0, result, POS_MESSAGE_STRING + 4, msgBytes.length);

            return result;
        }
        private String message = null;
        private ISAPCmdMessage.Severity severity = null;

        /**
         * Keeps the original text and severity so they need not be decoded again; the id is set by
         * createSAPMessage.
         */
        private SAPMessage(ISAPCmdMessage.Severity severity, String message) {
            super(preparePacket(severity, message));
            this.message = message;
            this.severity = severity;
        }

        /**
         * The received packet keeps its wire id; text and severity are decoded once here.
         */
        private SAPMessage(IJDWPPacket packet) {
            super(packet.getBytes());

            try {
                // Reads the text length at 12 and decodes that many bytes from 16; a length past
                // the array end throws IndexOutOfBoundsException.
                message = new String(packet.getBytes(), POS_MESSAGE_STRING + 4, getInt(packet.getBytes(), POS_MESSAGE_STRING), ENCODING);
            } catch (UnsupportedEncodingException ex) {
                T.catching(ex);
                // The fallback message is the bundle text with the encoding name appended.
                message = Messages.getString("SAPCommandFactory.0_XTXT") + ENCODING;
            }
            severity = ISAPCmdMessage.Severity.getInstance(packet.getBytes()[POS_SEVERITY_BYTE]);
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public ISAPCmdMessage.Severity getSeverity() {
            return severity;
        }
    }

    /**
     * This class represents a JDWP Event. It allows access to the JDWP eventKind, requestId and provides
     * a string representation of the event.
     */
    private static class JDWPEvent implements IJDWPEvent {

        /**
         * The request id follows the one-byte event kind.
         */
        static final int REQUEST_DISTANCE = 1;
        final IDSizes idSizes;
        /**
         * Index of this event's kind byte inside the shared composite packet.
         */
        final int startPos;
        /**
         * The whole composite packet, shared with the other events taken from it; accessors decode
         * from it each time they are called.
         */
        final byte[] events;
        /**
         * Creates a JDWP Event object.
         * @param idSizes idSizes
         * @param startPos startPos position of the event kind
         * @param events events a complete (composed) jdwp event packet
         */
        private JDWPEvent(IDSizes idSizes, int startPos, byte[] events) {
            this.idSizes = idSizes;
            this.startPos = startPos;
            this.events = events;
        }

        @Override
        public int getEventKind() {
            return events[startPos] & 0xFF;
        }

        @Override
        public long getRequestId() {
            // The int is widened to long, so a negative request id stays negative.
            return getInt(events, startPos + REQUEST_DISTANCE);
        }

        /**
         * Returns a String representation of this object.
         * @return a String representation of this object
         */
        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder("Event ");
            ret.append(JDWP.getEventKind(getEventKind()));
            ret.append("; requestId= ").append(getRequestId());
            return ret.toString();
        }
    }

    /**
     * Used for every event kind whose data starts with kind, request id and a thread id, as the
     * offsets in createJDWPEvents show.
     */
    private static class EventInThread extends JDWPEvent implements IJDWPEvent.InThread {

        static final int THREAD_DISTANCE = 5;
        // distance to the start pos: event kind (1) + requestId as int (4)

        /**
         * Creates a JDWP Event object.
         * @param idSizes
         * @param startPos
         * @param events
         */
        private EventInThread(IDSizes idSizes, int startPos, byte[] events) {
            super(idSizes, startPos, events);
        }

        @Override
        public long getThreadID() {
            // The thread id width comes from IDSizes; with 8-byte object ids it spans indexes
            // startPos + 5 to startPos + 12.
            return getLong(events, startPos + THREAD_DISTANCE, idSizes.objectIdSize);
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder(super.toString());
            ret.append("; threadId= ").append(getThreadID());
            return ret.toString();
        }
    }

    /**
     * This class represents a JDWP Event ClassUnload. It allows access to the JDWP
     * class signature and provides a string representation of the event.
     */
    private static class EventClassUnload extends JDWPEvent implements IJDWPEvent.ClassUnload {

        // event kind (1) + requestId (4); the signature string follows
        private static final int SIGNATURE_DISTANCE = 5;

        private EventClassUnload(IDSizes idSizes, int startPos, byte[] events) {
            super(idSizes, startPos, events);
        }

        @Override
        public String signature() {
            // The signature is read through its 4-byte length prefix, which starts right after the
            // request id.
            return getString(events, startPos + SIGNATURE_DISTANCE);
        }

        /**
         * Returns a String representation of this object.
         * @return a String representation of this object
         */
        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder(super.toString());
            ret.append("; signature= ").append(signature());
            return ret.toString();
        }
    }

    /**
     * This class holds a compressed version of the original packet.
     */
    private static class SAPCompressedCommand extends JDWPPacket implements ISAPCompressedCommand {

        // max. compression level; each thread has its own deflater and inflater, since connections
        // compress and decompress at the same time
        private static final ThreadLocal<Deflater> DEFLATER =
                ThreadLocal.withInitial(() -> new Deflater(Deflater.BEST_COMPRESSION));
        /**
         * Each inflater is reset before use in decompress, so it can be reused by later calls on
         * the same thread.
         */
        private static final ThreadLocal<Inflater> INFLATER = ThreadLocal.withInitial(Inflater::new);

        // upper bound for the deflater buffer size
        private static final int MAX_DEFLATER_BUF_SIZE = 100000;

        /**
         * Everything, including the original header, is deflated, so the original id survives
         * inside the compressed data while the wrapper gets its own id.
         */
        private static byte[] buildCompressedCommand(IJDWPPacket packet) throws JDWPException {
            byte[] ret = null;

            byte[] packetBytes = packet.getBytes();
            int expectedSize = packetBytes.length;
            // Example: a 300-byte packet uses a 300-byte deflate buffer, while a one-megabyte
            // packet uses 100000.
            int bufSize = Math.min(expectedSize, MAX_DEFLATER_BUF_SIZE);
            // Only the initial capacity; the stream grows if compression is worse than the 1:5
            // guess.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(expectedSize / 5); // assume compression rate 1:5
            // A deflater left finished by an earlier packet on this thread would make the write
            // fail with an IOException, so reset must come first.
            DEFLATER.get().reset(); // reset deflater first to use it again
            DeflaterOutputStream compressStream = new DeflaterOutputStream(outStream, DEFLATER.get(), bufSize);
            try {
                compressStream.write(packetBytes);
            } catch (IOException ex) {
                throw new JDWPException("Compressed command cannot be built", ex);
            } finally {
                try {
                    // Close finishes the deflate stream, flushing the last compressed block;
                    // because the deflater was supplied by the caller, close does not end it, so
                    // the thread can reuse it.
                    compressStream.close();
                } catch (IOException ex) {
                    throw new JDWPException("Compressed command cannot be built correctly", ex);
                }
            }

            // Read only after close, because the final compressed bytes are written by the finish
            // step.
            byte[] compressed = outStream.toByteArray();
            ret = new byte[HEADER_LENGTH + compressed.length];
            System.arraycopy(compressed, 0, ret, HEADER_LENGTH, compressed.length);

            putLength(ret.length, ret);
            ret[POS_CMD_GROUP] = SAP_CMD_GROUP;
            ret[POS_CMD] = SAPCmd.COMPRESSED_CMD;
            // Flag 0 keeps the wrapper a command, so createJDWPPacket wraps it as a plain packet
            // on receipt.
            ret[POS_FLAG] = 0;
            return ret;
        }

        private SAPCompressedCommand(byte[] packet) {
            super(packet);
        }

        /**
         * The new id belongs to the wrapper only; the compressed inner packet keeps whatever id it
         * had.
         */
        private SAPCompressedCommand(IJDWPPacket packet) throws JDWPException {
            super(buildCompressedCommand(packet));
            setId(getNextCommandId());
        }

        @Override
        public IJDWPPacket decompress() {
            byte[] compressed = getBytes();
            // The guess counts the header too. Example: 100 compressed bytes start a 500-byte
            // buffer, which grows to 600 and then 700 if filled each time.
            int expectedSize = compressed.length * 5; // assume compression rate 1:5
            ByteArrayInputStream inStream = new ByteArrayInputStream(compressed, HEADER_LENGTH, compressed.length - HEADER_LENGTH);
            INFLATER.get().reset();
            InputStream decompressStream = new InflaterInputStream(inStream, INFLATER.get());
            byte[] ret = new byte[expectedSize];
            int index = 0;
            try {
                int noOfReadBytes = -1;
                // The loop ends when read returns -1 at the end of the stream; growing the buffer
                // whenever it is full keeps the requested length above 0.
                while ((noOfReadBytes = decompressStream.read(ret, index, expectedSize - index)) > 0) {
                    index += noOfReadBytes;
                    if (index == ret.length) {
                        // next try
                        expectedSize += compressed.length;
                        byte[] nextBuffer = new byte[expectedSize];
                        System.arraycopy(ret, 0, nextBuffer, 0, ret.length);
                        ret = nextBuffer;
                    }
                }
            } catch (IOException ioEx) {
                //cannot proceed without decompressed command, rethrow
                T.catching("Packet cannot be decompressed" + toString(), ioEx);
                // Corrupt data, such as a bad zlib stream, ends here; it is logged and rethrown
                // unchecked because there is no usable packet.
                throw new RuntimeException("Packet: " + toString() + " cannot be decompressed", ioEx);
            } finally {
                try {
                    decompressStream.close();
                } catch (IOException ex) {
                    T.catching(new RuntimeException("Error while closing inflater stream; Stream will be discarded anyway", ex));
                }
            }
            // Trims the buffer to the bytes actually inflated, so the returned packet's size is
            // correct.
            byte[] finalBuffer = new byte[index];
            System.arraycopy(ret, 0, finalBuffer, 0, index);
            ret = finalBuffer;
            // createJDWPPacket checks the restored flag byte, so a compressed reply comes back as
            // a ReplyPacket.
            return createJDWPPacket(ret);
        }

        void appendData(StringBuilder buffer) {
            buffer.append("only compressed bytes (not shown) ...");
        }

        /**
         * Decompresses again and compares with equals, which ignores the id bytes; when they
         * differ it logs both packets and, if lengths match, the differing indexes.
         */
        private void checkCompressedData(IJDWPPacket originalPacket){
            IJDWPPacket decompressedPacket = decompress();
            boolean equal = decompressedPacket.equals(originalPacket);
            T.debugT("Equality between original and decompressed packet: "+equal);
            if (!equal){
                byte[] origBytes = originalPacket.getBytes();
                StringBuffer original = new StringBuffer("Original Packet: size="+origBytes.length+" data: ");
                for(int i =0; i < origBytes.length;i++){
                    original.append(origBytes[i] & 0xFF).append(" ");
                }
                byte[] decBytes = decompressedPacket.getBytes();
                StringBuffer decomp = new StringBuffer("Decompressed Packet: size="+decBytes.length+" data: ");
                for(int i=0; i < decBytes.length;i++){
                    decomp.append(decBytes[i] & 0xFF).append(" ");
                }
                T.debugT(original.toString());
                T.debugT(decomp.toString());
                if (origBytes.length == decBytes.length){
                    StringBuffer difference = new StringBuffer("Difference : ");
                    for (int i=0; i < origBytes.length; i++){
                        if (origBytes[i] != decBytes[i]){                            
                            difference.append("i=").append(i);
                            difference.append(":o=").append((origBytes[i] & 0xFF));
                            difference.append(":d=").append((decBytes[i] & 0xFF));
                            difference.append(" | ");
                        }
                    }
                    T.debugT(difference.toString());
                }
            }
        }
    }

    /**
     * In a JDWP reply, bytes 9 and 10 hold a two-byte error code instead of command set and
     * command.
     */
    private static class ReplyPacket extends JDWPPacket implements IJDWPReplyPacket {

        private ReplyPacket(byte[] packet) {
            super(packet);
        }

        @Override
        public int getCommand() {
            return super.getCommand();
        }

        @Override
        public byte getCommandNumber() {
            return super.getCommandNumber();
        }

        @Override
        public byte getCommandSet() {
            return super.getCommandSet();
        }

        @Override
        public int getErrorCode() {
            // Example: bytes 0 and 20 at positions 9 and 10 give error code 20; 0 means no error.
            int ret = ((getBytes()[POS_CMD_GROUP] & 0xFF) << 8) +
                    (getBytes()[POS_CMD] & 0xFF);
            return ret;
        }

        @Override
        public String getErrorText() {
            return JDWP.getErrorCode(getErrorCode());
        }
    }

    private static class GetValuesReplyPacket extends ReplyPacket implements IJDWPGetValuesReply {

        private final IDSizes idSizes;
        /**
         * Filled on first use by either accessor and then reused, so the payload is decoded at
         * most once.
         */
        private IJDWPValue[] values;  // decoded values

        private GetValuesReplyPacket(IJDWPPacket packet, IDSizes idSizes) {
            super(packet.getBytes());
            this.idSizes = idSizes;
        }

        @Override
        public int getNoOfValues() {
            if (values == null) {
                // GetValues replies start with an int count right after the header, followed by
                // the tagged values.
                values = createValues(getBytes(), HEADER_LENGTH, idSizes);
            }
            return values.length;
        }

        @Override
        public IJDWPValue[] getValues() {
            if (values == null) {
                values = createValues(getBytes(), HEADER_LENGTH, idSizes);
            }
            return values;
        }
    }

    private static class ThreadRefCommandPacket extends JDWPPacket implements IJDWPThreadRefCmd {

        private final IDSizes idSizes;

        private ThreadRefCommandPacket(byte[] packet, IDSizes idSizes) {
            super(packet);
            this.idSizes = idSizes;
        }

        @Override
        public long getThreadId() {
            // The thread id is the first argument after the header, and its width comes from
            // IDSizes.
            return getLong(getBytes(), HEADER_LENGTH, idSizes.objectIdSize);
        }
    }

    private static class ObjectRefCommandPacket extends JDWPPacket implements IJDWPObjectRefCmd {

        final IDSizes idSizes;

        private ObjectRefCommandPacket(byte[] packet, IDSizes idSizes) {
            super(packet);
            this.idSizes = idSizes;
        }

        @Override
        public long getObjectId() {
            return getLong(getBytes(), HEADER_LENGTH, idSizes.objectIdSize);
        }
    }

    /**
     * Payload layout: object id, int field count, then that many field ids. Example with 8-byte
     * object and field ids: count at 19, first field id at 23, second at 31.
     */
    private static class ObjectRefGetValuesPacket extends ObjectRefCommandPacket implements IJDWPObjectRefCmd.GetValues {

        private long[] fieldIds = null;
        /**
         * -1 marks the count as not yet read, so it is decoded once and then cached.
         */
        private int size = -1;

        private ObjectRefGetValuesPacket(byte[] packet, IDSizes idSizes) {
            super(packet, idSizes);
        }

        @Override
        public long[] getFieldIds() {
            if (fieldIds == null) {
                fieldIds = new long[getNoOfValues()];
                // Skips the object id and the 4-byte count to reach the first field id.
                int index = HEADER_LENGTH + idSizes.objectIdSize + 4;
                for (int i = 0; i < getNoOfValues(); i++) {
                    fieldIds[i] = getLong(getBytes(), index, idSizes.fieldIdSize);
                    index += idSizes.fieldIdSize;
                }
            }
            return fieldIds;
        }

        @Override
        public int getNoOfValues() {
            if (size < 0) {
                size = getInt(getBytes(), HEADER_LENGTH + idSizes.objectIdSize);
            }
            return size;
        }
    }

    private static class RefTypeCommandPacket extends JDWPPacket implements IJDWPReferenceTypeCmd {

        final IDSizes idSizes;

        private RefTypeCommandPacket(byte[] packet, IDSizes idSizes) {
            super(packet);
            this.idSizes = idSizes;
        }

        @Override
        public long getReferenceTypeId() {
            return getLong(getBytes(), HEADER_LENGTH, idSizes.referenceTypeIdSize);
        }
    }

    /**
     * Same layout as the object version, but the leading id is a reference type id whose width is
     * referenceTypeIdSize.
     */
    private static class RefTypeGetValuesPacket extends RefTypeCommandPacket implements IJDWPReferenceTypeCmd.GetValues {

        private long[] fieldIds = null;
        private int size = -1;

        private RefTypeGetValuesPacket(byte[] packet, IDSizes idSizes) {
            super(packet, idSizes);
        }

        @Override
        public long[] getFieldIds() {
            if (fieldIds == null) {
                fieldIds = new long[getNoOfValues()];
                // Skips the reference type id and the 4-byte count to reach the first field id.
                int index = HEADER_LENGTH + idSizes.referenceTypeIdSize + 4;
                for (int i = 0; i < getNoOfValues(); i++) {
                    fieldIds[i] = getLong(getBytes(), index, idSizes.fieldIdSize);
                    index += idSizes.fieldIdSize;
                }
            }
            return fieldIds;
        }

        @Override
        public int getNoOfValues() {
            if (size < 0) {
                size = getInt(getBytes(), HEADER_LENGTH + idSizes.referenceTypeIdSize);
            }
            return size;
        }
    }

    private static class StackFrameCommandPacket extends JDWPPacket implements IJDWPStackFrameCmd {

        private final IDSizes idSizes;

        private StackFrameCommandPacket(byte[] packet, IDSizes idSizes) {
            super(packet);
            this.idSizes = idSizes;
        }

        @Override
        public long getFrameId() {
            // The frame id follows the thread id; with 8-byte object ids it starts at 19.
            return getLong(getBytes(), HEADER_LENGTH + idSizes.objectIdSize, idSizes.frameIdSize);
        }

        @Override
        public long getThreadId() {
            return getLong(getBytes(), HEADER_LENGTH, idSizes.objectIdSize);
        }
    }

    private static class ArrayRefCommandPacket extends JDWPPacket implements IJDWPArrayRefCmd {

        final IDSizes idSizes;

        ArrayRefCommandPacket(byte[] packet, IDSizes idSizes) {
            super(packet);
            this.idSizes = idSizes;
        }

        @Override
        public long getArrayId() {
            // The array id comes first after the header, with objectIdSize bytes.
            return getLong(getBytes(), HEADER_LENGTH, idSizes.objectIdSize);
        }
    }

    private static class ArrayRefGetValuesCommand extends ArrayRefCommandPacket implements IJDWPArrayRefCmd.GetValues {

        private ArrayRefGetValuesCommand(byte[] packet, IDSizes idSizes) {
            super(packet, idSizes);
        }

        @Override
        public int getFirstIndex() {
            // First index and length follow the array id; with 8-byte ids they start at 19 and 23.
            return getInt(getBytes(), HEADER_LENGTH + idSizes.objectIdSize);
        }

        @Override
        public int getLength() {
            return getInt(getBytes(), HEADER_LENGTH + idSizes.objectIdSize + 4);
        }
    }

    private static class EventRequestReplyPacket extends ReplyPacket implements IJDWPEventRequestReplyPacket {

        private EventRequestReplyPacket(byte[] packet) {
            super(packet);
        }

        @Override
        public int getEventRequestId() {
            // The reply payload starts with the new event request id.
            return getInt(getBytes(), HEADER_LENGTH);
        }
    }

    /**
     * Class with constants for all supported SAP commands.
     */
    public static class SAPCmd {

        public static final byte CMD_PAIR = 0x03;
        public static final byte CMD_COLLECTION = 0x02;
        public static final byte PING_OF_DEATH = 0x04;
        public static final byte PONG_OF_LIVE = 0x05;
        public static final byte OBJECT_TRANSFER = 0x06;
        public static final byte COMPRESSED_CMD = 0x07;
        public static final byte HANDSHAKE = 0x08;
        public static final byte MESSAGE = 0x09;
        /**
         * Built lazily from the public constants by reflection, mapping each value back to its
         * field name for log output.
         */
        private static Map commands = null;

        /**
         * Returns the name of the command represented by cmd. Returns null if cmd is
         * unknown.
         * @param cmd the byte representing the command
         * @return the name of a known command or null
         */
        public static String getCommand(byte cmd) {
            if (commands == null) {
                commands = new HashMap();
                // getFields returns only the public fields, which here are the byte constants;
                // getByte(null) works because they are static.
                Field[] fields = SAPCmd.class.getFields();
                for (int i = 0; i < fields.length; i++) {
                    try {
                        byte value = fields[i].getByte(null);
                        commands.put(new Byte(value), fields[i].getName());
                    } catch (Exception ex) {
                        T.catching("Error while filling speaking commands map", ex);
                    }
                }
            }
            // Returns null for a byte that matches no constant; since every constant value is
            // distinct, no name overwrites another.
            return (String) commands.get(new Byte(cmd));

        }

        private SAPCmd() {
        }
    }

    /**
     * Base view over one complete packet array; header accessors decode fields in place, and setId
     * writes into the same array that getBytes hands out.
     */
    private static class JDWPPacket implements IJDWPPacket {

        /**
         * Upper bound on the end index used by each section of appendData.
         */
        private final static int MAX_LOG_LENGTH = 10000;
        private final static String JDWP_HANDSHAKE = "JDWP-Handshake";
        private final static byte[] JDWP_HANDSHAKE_B = JDWP_HANDSHAKE.getBytes();
        private byte[] packet = null;
        /**
         * Cached hash; 0 means not yet computed, so a packet whose hash really is 0 is simply
         * recomputed each time.
         */
        private int hash = 0;

        private JDWPPacket(byte[] packet) {
            // Eleven bytes is the smallest array whose header fields all exist; the 14-byte
            // handshake also passes.
            if (packet == null || packet.length < HEADER_LENGTH) {
                throw new IllegalArgumentException("Invalid packet");
            }
            this.packet = packet;
        }

        @Override
        public int getId() {
            // The same big-endian decoding as getInt, applied at POS_ID.
            int result = (((packet[POS_ID] & 0xFF) << 24) +
                    ((packet[POS_ID + 1] & 0xFF) << 16) +
                    ((packet[POS_ID + 2] & 0xFF) << 8) +
                    (packet[POS_ID + 3] & 0xFF));
            return result;
        }

        @Override
        public void setId(int id) {
            // Writes into the shared array, so every view of this array sees the new id.
            packet[POS_ID + 3] = (byte) (id & 0xFF);
            packet[POS_ID + 2] = (byte) ((id >>> 8) & 0xFF);
            packet[POS_ID + 1] = (byte) ((id >>> 16) & 0xFF);
            packet[POS_ID] = (byte) ((id >>> 24) & 0xFF);
        }

        @Override
        public byte getFlag() {
            return packet[POS_FLAG];
        }

        @Override
        public byte getCommandSet() {
            return packet[POS_CMD_GROUP];
        }

        @Override
        public byte getCommandNumber() {
            return packet[POS_CMD];
        }

        @Override
        public int getCommand() {
            // Set and command packed into one int: command set 1 with command 1 gives 257.
            int result = (((packet[POS_CMD_GROUP] & 0xFF) << 8) +
                    (packet[POS_CMD] & 0xFF));
            return result;
        }

        @Override
        public int getSize() {
            // The array length, not the length field in bytes 0 to 3.
            return packet.length;
        }

        @Override
        public byte[] getBytes() {
            return packet;
        }

        @Override
        public boolean isReplyPacket() {
            return (packet[POS_FLAG] & REPLY_FLAG) == REPLY_FLAG;
        }

        @Override
        public boolean isSAPCommand() {
            return packet[POS_CMD_GROUP] == SAP_CMD_GROUP;
        }

        @Override
        public String toString() {
            // bytes 9 and 10 of the handshake string are 's' and 'h'
            if (getCommand() == 29544 &&
                    Arrays.equals(packet, JDWP_HANDSHAKE_B)) {
                return JDWP_HANDSHAKE;
            } else {
                // The name is looked up in the JDWP table first, then among SAPCmd constants for
                // proxy commands, and otherwise shown as set-number.
                StringBuilder buf = new StringBuilder();
                buf.append("CMD- Id:");
                buf.append(getId());
                String cmdName = JDWP.getCommandName(getCommand());
                if (cmdName == null && isSAPCommand()) {
                    StringBuilder sb = new StringBuilder("SAP_COMMAND - ");
                    sb.append(SAPCmd.getCommand(getCommandNumber()));
                    cmdName = sb.toString();
                }
                if (cmdName == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getCommandSet()).append("-").append(getCommandNumber());
                    cmdName = sb.toString();
                }
                // For replies, the error code is printed in place of the command name, since bytes
                // 9 and 10 hold it.
                if ((getFlag() & 0x80) > 0) {
                    buf.append(" Rpl: ErrorCode=").append(JDWP.getErrorCode(((getBytes()[POS_CMD_GROUP] & 0xFF) << 8) +
                            (getBytes()[POS_CMD] & 0xFF)));
                } else {
                    buf.append(" Cmd:").append(cmdName);
                }
                buf.append(" Length:").append(getSize());
                buf.append(" Data: ");
                // Subclasses override appendData to hide unreadable payloads such as serialized or
                // compressed data.
                appendData(buf);
                return buf.toString();
            }
        }

        /**
         * Writes the payload twice, first as unsigned decimal numbers and then as characters, each
         * starting after the header. Example: jdwpByteLogDepth 20 on a 100-byte packet prints
         * bytes 11 to 30.
         */
        void appendData(StringBuilder buffer) {
            int bLength = HEADER_LENGTH;
            if (jdwpByteLogDepth < 0) {
                bLength = getBytes().length;
            } else {
                bLength = Math.min(jdwpByteLogDepth + HEADER_LENGTH, getBytes().length);
            }
            String suffix = "";
            // The cap applies to the end index, so the loop stops at index 10000 for large
            // packets.
            if (bLength > MAX_LOG_LENGTH) {
                bLength = MAX_LOG_LENGTH;
                suffix = "... more (printed " + MAX_LOG_LENGTH + " of " + getSize() + " bytes)";
            }
            int breakLength = buffer.length();
            for (int i = HEADER_LENGTH; i < bLength; i++) {
                buffer.append(packet[i] & 0xFF);
                buffer.append(" ");
                // Inserts a line break roughly every 300 characters so logs stay readable.
                if (buffer.length() - breakLength > 300) {
                    buffer.append("\r\n     ");
                    breakLength = buffer.length();
                }
            }
            buffer.append(suffix);
            // Starts the character section on a new line when the output is already long.
            if (buffer.length() > 300) {
                buffer.append("\r\n     ");
            }

            int cLength = HEADER_LENGTH;
            if (jdwpStringLogLength < 0) {
                cLength = getBytes().length;
            } else {
                cLength = Math.min(jdwpStringLogLength + HEADER_LENGTH, getBytes().length);
            }
            suffix = "";
            if (cLength > MAX_LOG_LENGTH) {
                cLength = MAX_LOG_LENGTH;
                suffix = " ... more (printed " + MAX_LOG_LENGTH + " of " + getSize() + " bytes)";
            }
            breakLength = buffer.length();
            for (int i = HEADER_LENGTH; i < cLength; i++) {
                // Negative bytes cast to char become values of 0xFF80 or more, so they fall
                // outside the printable range and become markers.
                char c = (char) getBytes()[i];
                // all readable ASCII characters
                if (c > 0x1F && c < 0x7F) {
                    buffer.append(c);
                } else if (jdwpStringLogLength != -2 || buffer.charAt(buffer.length() - 1) != 0x7F) {
                    // with -2 consecutive unreadable characters are collapsed into one marker
                    buffer.append((char) 0x7F);
                }
                if (buffer.length() - breakLength > 300) {
                    buffer.append("\r\n     ");
                    breakLength = buffer.length();
                }
            }
            buffer.append(suffix);
        }

        /**
         * Every byte, header included, as unsigned decimal numbers separated by spaces.
         */
        public String toByteString() {
            StringBuffer byteString = new StringBuffer();
            for (int i = 0; i < packet.length; i++) {
                byteString.append(packet[i] & 0xFF);
                byteString.append(" ");
            }
            return byteString.toString();
        }

        /**
         * Same name resolution as toString, but packets over 50 bytes show only the character
         * view; smaller ones show the numbers, a semicolon, then the characters.
         */
        public String toDetailString() {

            if (getCommand() == 0x7368 && Arrays.equals(packet, JDWP_HANDSHAKE_B)) {
                return JDWP_HANDSHAKE;
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append("CMD- Id:");
                buf.append(getId());
                String cmdName = JDWP.getCommandName(getCommand());
                if (cmdName == null && isSAPCommand()) {
                    StringBuffer sb = new StringBuffer("SAP_COMMAND - ");
                    sb.append(SAPCmd.getCommand(getCommandNumber()));
                    cmdName = sb.toString();
                }
                if (cmdName == null) { //if there is no command name set it to set-cmd until it is moved to a analyzer
                    StringBuffer sb = new StringBuffer();
                    sb.append(getCommandSet()).append("-").append(getCommandNumber());
                    cmdName = sb.toString();
                }
                if ((getFlag() & 0x80) > 0) {
                    buf.append(" Rpl: ErrorCode=").append(JDWP.getErrorCode(((getBytes()[POS_CMD_GROUP] & 0xFF) << 8) + (getBytes()[POS_CMD] & 0xFF)));
                    buf.append(" data: ");
                    if (getBytes().length > 50) {
                        // appendBytes treats its end index as inclusive, hence packet.length - 1.
                        appendBytes(buf, packet, HEADER_LENGTH, packet.length - 1);
                    } else {
                        for (int i = HEADER_LENGTH; i < packet.length; i++) {
                            buf.append(packet[i] & 0xFF);
                            buf.append(" ");
                        }
                        buf.append(";");
                        appendBytes(buf, packet, HEADER_LENGTH, packet.length - 1);
                    }
                } else {
                    buf.append(" Cmd:").append(cmdName);
                    buf.append(" data: ");
                    if (getBytes().length > 50) {
                        appendBytes(buf, packet, HEADER_LENGTH, packet.length - 1);
                    } else {
                        for (int i = HEADER_LENGTH; i < packet.length; i++) {
                            buf.append(packet[i] & 0xFF);
                            buf.append(" ");
                        }
                        buf.append(";");
                        appendBytes(buf, packet, HEADER_LENGTH, packet.length - 1);
                    }
                }
                return buf.toString();
            }
        }

        /**
         * Prints bytes start to end inclusive, replacing each unprintable one with the 127 marker.
         */
        private void appendBytes(StringBuffer buf, byte[] array, int start, int end) {
            for (int i = start; i < end + 1; i++) {
                char c = (char) array[i];
                if (c > 31 && c < 127) {
                    buf.append(c);
                } else {
                    buf.append((char) 127);
                }
            }
        }

        /**
         * Compares every byte, the id bytes included; unlike equals, two packets differing only in
         * id are not identical.
         */
        @Override
        public boolean isIdentical(IJDWPPacket other) {
            boolean ret = true;
            byte[] b1 = other.getBytes();
            byte[] b2 = this.getBytes();
            if (b1.length == b2.length) {
                for (int i = 0; i < b2.length && ret; i++) {
                    ret = b1[i] == b2[i];
                }
            } else {
                ret = false;
            }
            return ret;
        }

        /**
         * Ignores bytes 4 to 7, so a packet and a copy with a different id are equal;
         * checkCompressedData relies on this.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = this == obj;
            if (!ret && obj instanceof IJDWPPacket) {
                byte[] b1 = ((IJDWPPacket) obj).getBytes();
                byte[] b2 = this.getBytes();
                if (b1.length == b2.length) {
                    ret = true;
                    for (int i = 0; i < b1.length && ret; i++) {
                        if (i < 4 || i > 7) {
                            ret = b1[i] == b2[i];
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Hashes only the header bytes outside the id (length, flag, set and command), so packets
         * that are equal always share a hash.
         */
        @Override
        public int hashCode() {
            if (hash == 0) {
                byte[] b = getBytes();
                for (int i = 0; i < HEADER_LENGTH; i++) {
                    if (i < 4 || i > 7) {
                        hash = 31 * hash + b[i];
                    }
                }
            }
            return hash;
        }
    }

    private SAPCommandFactory() {
    }
}
