package com.sap.rdebug.proxy.packet;

import com.sap.rdebug.proxy.IVersion;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public final class SAPCommandFactory {

    private final static Location T = Location.getLocation(SAPCommandFactory.class);
    //group byte identifying SAP commands
    public static final byte SAP_CMD_GROUP = -16;
    public static final int POS_CMD_GROUP = 9; //length:4, id: 4, flag: 1 => start cmd_group: 9
    public static final int POS_CMD = 10; //byte[10] is byte for cmd number
    public static final int POS_FLAG = 8; //length:4, id:4 => start flag: 8
    public static final int POS_ID = 4; //start id
    public static final int HEADER_LENGTH = 11;

    public static final byte REPLY_FLAG = -128;
    private static int sapCommandId = 1;
    private static int jdwpByteLogDepth = -1; //show all bytes per default
    private static int jdwpStringLogLength = -2; //show string but collapse subsequent unintelligible characters

    public static void setJDWPCommandTraceParameters(int byteLogLength, int stringLogLength) {
        jdwpByteLogDepth = Math.max(byteLogLength, -1);
        jdwpStringLogLength = Math.max(stringLogLength, -2);
    }

    public static ISAPCmdPair createCommandPair(IJDWPPacket command, IJDWPPacket reply) {
        return new CommandPair(command, reply);
    }

    public static ISAPCmd createSAPCommand(IJDWPPacket packet) {
        ISAPCmd ret = null;
        if (packet.isSAPCommand()) {
            switch (packet.getCommandNumber()) {
                case SAPCmd.COMPRESSED_CMD:
                    ret = new SAPCompressedCommand(packet.getBytes());
                    break;
                case SAPCmd.CMD_PAIR:
                    ret = new CommandPair(packet);
                    break;
                case SAPCmd.CMD_COLLECTION:
                    ret = new SAPCollectionCommand(packet);
                    break;
                case SAPCmd.PING_OF_DEATH:
                    ret = new SAPPing(packet);
                    break;
                case SAPCmd.PONG_OF_LIVE:
                    ret = new SAPPing(packet);
                    break;
                case SAPCmd.OBJECT_TRANSFER:
                    ret = new SAPObjectTransferCmd(packet.getBytes());
                    break;
                case SAPCmd.HANDSHAKE:
                    ret = new SAPHandshake(packet);
                    break;
                case SAPCmd.MESSAGE:
                    ret = new SAPMessage(packet);
                    break;
                default:

                    break; //do nothing;
            }
        }
        return ret;
    }

    public static ISapCmdObjectTransfer createObjectTransferCommand(Serializable object) {
        return new SAPObjectTransferCmd(object);
    }

    public static ISAPCmdCollection createCollectionCommand(byte type, List commands) {
        return new SAPCollectionCommand(type, commands);
    }

    public synchronized static ISAPCmdPing createPingCommand(int size) {
        IJDWPPacket packet = preparePingCommand(size);
        packet.setId(sapCommandId++);
        return new SAPPing(packet);
    }

    public static ISAPCmdPing createPingReply(int requestId, int size) {
        IJDWPPacket packet = preparePingCommand(size);
        packet.setId(requestId);
        packet.getBytes()[10] = SAPCmd.PONG_OF_LIVE; //set to pong
        return new SAPPing(packet);
    }
    
    public static IJDWPEvent[] createJDWPEvents(IJDWPPacket jdwpEvent, IDSizes idSizes) {
        if (idSizes == null) {
            return new IJDWPEvent[0];//we couldnt parse id sizes, ignore events
        }
        int noOfEvents = 0;
        byte[] packet = jdwpEvent.getBytes();
        int dataIndex = 12;
        noOfEvents = getInt(packet, dataIndex);
        dataIndex += 4;
        IJDWPEvent[] events = new IJDWPEvent[noOfEvents];
        int eventKind = 0;
        IJDWPEvent event = null;
        for (int i = 0; i < noOfEvents; i++) {
            eventKind = (packet[dataIndex] & 0x000000ff);
            switch (eventKind) {
                case 1:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;//add loaction id length
                    break;
                case 2:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;//add loaction id length
                    break;
                case 40:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;//add loaction id length
                    break;
                case 41:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;//add loaction id length
                    break;
                case 4:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;//add loaction id length
                    dataIndex += idSizes.taggedObjectIdSize;
                    dataIndex += idSizes.locationIdSize;
                    break;
                case 6:
                case 7:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    break;
                case 8:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex++;
                    dataIndex += idSizes.referenceTypeIdSize;
                    int stringlength = getInt(packet, dataIndex);
                    dataIndex += stringlength;
                    dataIndex += 4;
                    break;
                case 9:
                    event = new ClassUnload(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add requestid length

                    stringlength = getInt(packet, dataIndex);
                    dataIndex += stringlength;//add class name
                    dataIndex += 4;//add class name length field
                    break;
                case 20:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;
                    dataIndex++;
                    dataIndex += idSizes.referenceTypeIdSize;
                    dataIndex += idSizes.fieldIdSize;
                    dataIndex += idSizes.taggedObjectIdSize;
                    break;
                case 21:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;
                    dataIndex++;
                    dataIndex += idSizes.referenceTypeIdSize;
                    dataIndex += idSizes.fieldIdSize;
                    dataIndex += idSizes.taggedObjectIdSize;
                    IJDWPValue val = createValue(packet, dataIndex, idSizes);
                    dataIndex += val.getLength();
                    break;
                case 30:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += idSizes.objectIdSize;//add thread id length
                    dataIndex += idSizes.locationIdSize;
                    dataIndex += idSizes.taggedObjectIdSize;
                    dataIndex += idSizes.locationIdSize;
                    break;
                case 90:
                    event = new InThread(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add request id length
                    dataIndex += 4;//add objid length
                    break;
                case 99:
                    event = new JDWPEvent(idSizes, dataIndex, packet);
                    dataIndex++;//add eventkind length
                    dataIndex += 4;//add requestid length
                    break;
                default:
                    T.warningT("EventKind: " + eventKind + " cannot be interpreted");
                    return events;
            }
            events[i] = event;
            event = null;
        }
        return events;
    }

    public static ISAPCompressedCommand createCompressedCommand(IJDWPPacket packet) throws JDWPException {
        return new SAPCompressedCommand(packet);
    }

    private static IJDWPPacket preparePingCommand(int size) {

        int length = size > HEADER_LENGTH ? HEADER_LENGTH + size : HEADER_LENGTH;
        byte[] cmd = new byte[length];
        if (size > HEADER_LENGTH) {
            //fill up more data to test packet throughput, fill with random data
            Random random = new Random();
            random.nextBytes(cmd);
        }
        putLength(length, cmd);
        cmd[POS_CMD_GROUP] = SAP_CMD_GROUP;// command set for sap commands
        cmd[POS_CMD] = SAPCmd.PING_OF_DEATH;// now the ping_of_death command
        cmd[POS_FLAG] = 0;//it is a command, not a reply

        IJDWPPacket ret = createJDWPPacket(cmd);
        return ret;
    }

    public static IJDWPPacket createJDWPPacket(byte[] cmd) {
        if ((cmd[POS_FLAG] & REPLY_FLAG) == REPLY_FLAG) {
            return new ReplyPacket(cmd);
        } else {
            return new JDWPPacket(cmd);
        }
    }

    public static IJDWPThreadRefCmd createThreadReferenceCommand(IJDWPPacket packet, IDSizes idSizes) {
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

    
    public static IJDWPGetValuesReply createGetValuesReply(IJDWPPacket replyPacket,IDSizes idSizes){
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

    public static IJDWPEventRequestReplyPacket createEventRequestReplyPacket(IJDWPReplyPacket packet) {
        return new EventRequestReplyPacket(packet.getBytes());
    }

    public synchronized static ISAPHandshake createSAPHandshake() {
        ISAPHandshake handshake = new SAPHandshake();
        handshake.setId(sapCommandId++);
        return handshake;
    }

    public synchronized static ISAPCmdMessage createSAPMessage(ISAPCmdMessage.Severity severity, String message) {
        ISAPCmdMessage sapMessage = new SAPMessage(severity, message);
        sapMessage.setId(sapCommandId++);
        return sapMessage;
    }
    public static IDSizes createNewIdSizes(IJDWPPacket idSizesReply) throws JDWPException {
        if (!idSizesReply.isReplyPacket()) {
            throw new JDWPException("Not valid ID_SIZES reply packet, no reply packet: " + idSizesReply);
        }
        return new IDSizes(idSizesReply);

    }
    
    
    // ------------------------------------ private methods -------------------------------------//
    /**
     * Add the length 4 bytes length informatio at the beginning of the given
     * command.
     *
     * @param length the length of the current packet
     * @param target the target byte array to put length information
     */
    private static void putLength(int length, byte[] target) {
        target[3] = (byte) (length & 0xFF);
        target[2] = (byte) (length >>> 8 & 0xFF);
        target[1] = (byte) (length >>> 16 & 0xFF);
        target[0] = (byte) (length >>> 24 & 0xFF);
    }

    private synchronized static int getNextCommandId() {
        return sapCommandId++;
    }

    /**
     * Insert the given 4 byte integer value into the given target array at the
     * given position.
     *
     * @param value the value to insert
     * @param pos the position within the array to insert
     * @param target the target byte array
     */
    private static void putInt(int value, int pos, byte[] target) {
        target[pos + 3] = (byte) (value & 0xFF);
        target[pos + 2] = (byte) (value >>> 8 & 0xFF);
        target[pos + 1] = (byte) (value >>> 16 & 0xFF);
        target[pos] = (byte) (value >>> 24 & 0xFF);
    }

    /**
     * Get the 4 byte int value within the given array at the given start
     * position.
     *
     * @param source the byte array to read
     * @param startpos the position to start reading
     * @return the integer value at the given position
     */
    static int getInt(byte[] source, int startpos) {
        int result = (source[startpos] & 0xFF) << 24;
        result += (source[startpos + 1] & 0xFF) << 16;
        result += (source[startpos + 2] & 0xFF) << 8;
        result += source[startpos + 3] & 0xFF;
        return result;
    }

    /**
     * Get the long value which is built from the given array starting at the
     * given position up to the given length.
     *
     * @param source the byte array to read
     * @param startpos the position within the byte array to start reading
     * @param length the length of the number to be read
     * @return the long value
     */
    static long getLong(byte[] source, int startpos, int length) {
        long ret = 0;
        for (int i = 0; i < length; i++) {
            ret <<= 8;
            ret += source[startpos + i] & 0xff;
        }
        return ret;
    }

    /**
     * Extracts the string contained in a packet received as byte array. At the
     * given start position within the packet it is expected that the first 4
     * bytes reflect the length of the string. The string itself must be UTF-8
     * encoded.
     *
     * @param source the packet received
     * @param startPos the start position of the string within the received packet
     * @return the string representation of the character array
     */
    static String getString(byte[] source, int startPos) {
        int length = getInt(source, startPos);
        try {
            String ret = new String(source, startPos + 4, length, "UTF-8");
            return ret;
        } catch (UnsupportedEncodingException ex) {
            T.traceThrowableT(500, "UTF-8 is not supported", ex);
            return "";
        }
    }

    private static IJDWPValue createValue(byte[] source, int startpos, IDSizes idSizes) {
        return new Value(source, startpos, idSizes);
    }
    
      
    private static IJDWPValue[] createValues(byte[] source,int startPos,IDSizes idSizes){
        int values = getInt(source, startPos);
        int currentIndex = startPos + 4;
        IJDWPValue[] valueList = new IJDWPValue[values];
        for (int i = 0; i < values; i++) {
            valueList[i] = createValue(source, currentIndex, idSizes);
            currentIndex += valueList[i].getLength();
        }
        return valueList;
    }

    // ------------------------------- internal implementation classes -------------------------//
    private static class Value implements IJDWPValue {

        private final int length;
        private final long objectId;
        private final int tag;

        private Value(byte[] source, int startpos, IDSizes idSizes) {
            int byteValue = source[startpos];
            tag = byteValue & 0x000000FF;
            int valLength = 0;
            long oId = -1;
            switch (tag) {
                case 'Z':
                    valLength = 1;
                    break;
                case 'B':
                    valLength = 1;
                    break;
                case 'F':
                    valLength = 4;
                    break;
                case 'D':
                    valLength = 8;
                    break;
                case 'C':
                    valLength = 2;
                    break;
                case 'I':
                    valLength = 4;
                    break;
                case 'J':
                    valLength = 8;
                    break;
                case 'S':
                    valLength = 2;
                    break;
                case '[':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);

                    break;
                case 'L':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 's':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 'l':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 't':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 'g':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 'c':
                    valLength = idSizes.objectIdSize;
                    oId = getLong(source, startpos + 1, idSizes.objectIdSize);
                    break;
                case 'V':
                    valLength = 0;
                    break;
                default:
                    valLength = 0;
                    //unknown type id.
            }
            length = valLength + 1; //tag byte + value length
            objectId = oId;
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

    private static class CommandPair implements ISAPCmdPair {

        private IJDWPPacket command = null;
        private IJDWPPacket reply = null;
        private IJDWPPacket completePacket = null;

        private CommandPair(IJDWPPacket command, IJDWPPacket reply) {
            this.command = command;
            this.reply = reply;
        }

        private CommandPair(IJDWPPacket commandPair) {

            byte[] pairPacket = commandPair.getBytes();
            int commandLength = getInt(pairPacket, HEADER_LENGTH);
            byte[] commandPacket = new byte[commandLength];
            System.arraycopy(commandPair.getBytes(), HEADER_LENGTH, commandPacket, 0, commandLength);
            this.command = createJDWPPacket(commandPacket);

            int replyLength = getInt(pairPacket, HEADER_LENGTH + commandLength);
            byte[] replyPacket = new byte[replyLength];
            System.arraycopy(commandPair.getBytes(), HEADER_LENGTH + commandLength, replyPacket, 0, replyLength);
            this.reply = createJDWPPacket(replyPacket);
        }

        @Override
        public IJDWPPacket getRequest() {
            return command;
        }

        @Override
        public IJDWPPacket getReply() {
            return reply;
        }

        private synchronized IJDWPPacket getCommandPacket() {
            if (completePacket != null) {
                return completePacket;
            }
            byte[] commandPacket = command.getBytes();
            byte[] replyPacket = reply.getBytes();
            byte[] result = new byte[HEADER_LENGTH + commandPacket.length + replyPacket.length];
            System.arraycopy(commandPacket, 0, result, HEADER_LENGTH, commandPacket.length);
            System.arraycopy(replyPacket, 0, result, commandPacket.length + HEADER_LENGTH, replyPacket.length);
            result[POS_CMD_GROUP] = SAP_CMD_GROUP;
            result[POS_CMD] = SAPCmd.CMD_PAIR;
            SAPCommandFactory.putLength(result.length, result);
            IJDWPPacket newPacket = SAPCommandFactory.createJDWPPacket(result);
            newPacket.setId(sapCommandId++);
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

    private static class SAPPing extends JDWPPacket implements ISAPCmdPing {

        private SAPPing(byte[] packet) {
            super(packet);
        }

        private SAPPing(IJDWPPacket packet) {
            super(packet.getBytes());
        }

        @Override
        public boolean isAnswer() {
            return getBytes()[POS_CMD] == SAPCmd.PONG_OF_LIVE;
        }

        @Override
        public String toString() {
            String msg = isAnswer() ? "SAP Pong Cmd. Id:" : "SAP Ping Cmd. Id:";
            return msg + getId();
        }
    }

    private static class SAPCollectionCommand implements ISAPCmdCollection {

        private List containedPackets = null;
        private byte type; //identifies the type of collection like group of events 

        private IJDWPPacket collectionPacket = null;

        private SAPCollectionCommand(IJDWPPacket collectionPacket) {
            this.collectionPacket = collectionPacket;
            containedPackets = new ArrayList();
            byte[] packet = collectionPacket.getBytes();
            this.type = packet[HEADER_LENGTH];
            IJDWPPacket nextPacket = null;
            int nextPacketSize = 0;
            byte[] nextPacketBytes;
            int packetPointer = HEADER_LENGTH + 1;//position of possible next packet
            while (packetPointer < packet.length) {
                nextPacketSize = getInt(packet, packetPointer);
                nextPacketBytes = new byte[nextPacketSize];
                System.arraycopy(packet, packetPointer, nextPacketBytes, 0, nextPacketBytes.length);
                packetPointer += nextPacketSize;
                nextPacket = SAPCommandFactory.createJDWPPacket(nextPacketBytes);
                if (nextPacket.isSAPCommand()) {
                    containedPackets.add(SAPCommandFactory.createSAPCommand(nextPacket));
                } else {
                    containedPackets.add(nextPacket);
                }
            }
        }

        private SAPCollectionCommand(byte type, List commands) {

            this.containedPackets = commands;
            this.type = type;
        }

        @Override
        public List getContainedPackets() {
            return containedPackets;
        }

        private synchronized IJDWPPacket getCommandPacket() {
            if (collectionPacket != null) {
                return collectionPacket;
            }
            IJDWPPacket packetToAdd = null;
            int allPacketsSize = 0;
            for (Iterator i = containedPackets.iterator(); i.hasNext(); allPacketsSize += packetToAdd.getSize()) {
                packetToAdd = (IJDWPPacket) i.next();
            }
            byte[] commandPacket = new byte[HEADER_LENGTH + 1 + allPacketsSize];//header+type+data
            commandPacket[HEADER_LENGTH] = type;
            int insertPointer = HEADER_LENGTH + 1;//position of possible next packet
            for (Iterator i = containedPackets.iterator(); i.hasNext();) {
                packetToAdd = (IJDWPPacket) i.next();
                byte[] bytesToAdd = packetToAdd.getBytes();
                System.arraycopy(bytesToAdd, 0, commandPacket, insertPointer, bytesToAdd.length);
                insertPointer += bytesToAdd.length;
            }
            putLength(commandPacket.length, commandPacket);
            commandPacket[POS_CMD_GROUP] = SAP_CMD_GROUP;
            commandPacket[POS_CMD] = SAPCmd.CMD_COLLECTION;
            IJDWPPacket result = SAPCommandFactory.createJDWPPacket(commandPacket);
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
            return getClass().getName() + " id:" + getId();
        }

    }

    private static class SAPObjectTransferCmd extends JDWPPacket implements ISapCmdObjectTransfer {

        private Serializable transferObject;

        private static byte[] createPacketBytes(Serializable obj) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(obj);
            } catch (IOException e) {
                T.traceThrowableT(500, SAPObjectTransferCmd.class + ": Unable to serialize contained Object", e);
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                //Ignore
                }
            }
            byte[] objData = bos.toByteArray();
            byte[] ret = new byte[HEADER_LENGTH + objData.length];
            System.arraycopy(objData, 0, ret, HEADER_LENGTH, objData.length);
            putLength(ret.length, ret);
            ret[POS_CMD_GROUP] = SAP_CMD_GROUP;
            ret[POS_CMD] = SAPCmd.OBJECT_TRANSFER;
            ret[POS_FLAG] = 0; //is not a reply packet, it is a command
            return ret;
        }

        private static Serializable deserializeObject(byte[] seriData, int offset, int length) {
            Serializable ret = null;

            ByteArrayInputStream bin = new ByteArrayInputStream(seriData, offset, length);
            try {
                ObjectInputStream oin = new ObjectInputStream(bin);
                ret = (Serializable) oin.readObject();
            } catch (IOException e) {
                T.traceThrowableT(500, SAPObjectTransferCmd.class + ": Unable to deserialize contained Object", e);
            } catch (ClassNotFoundException e) {
                T.traceThrowableT(500, SAPObjectTransferCmd.class + ": Unable to deserialize contained Object", e);
            } finally {
                try {
                    bin.close();
                } catch (IOException e) {
                //Ignore
                }
            }
            return ret;
        }

        private SAPObjectTransferCmd(Serializable object) {
            super(createPacketBytes(object));
            setId(getNextCommandId());
            transferObject = object;
        }

        private SAPObjectTransferCmd(byte[] packetBytes) {
            super(packetBytes);
        }

        @Override
        public Serializable getTransferedObject() {
            if (transferObject == null) {
                byte[] packet = getBytes();
                transferObject = deserializeObject(packet, HEADER_LENGTH, packet.length - HEADER_LENGTH);
            }
            return transferObject;
        }
    }

    private static class SAPHandshake extends SAPObjectTransferCmd implements ISAPHandshake {

        private static final int POS_MAJOR_VERSION = HEADER_LENGTH;
        private static final int POS_MINOR_VERSION = POS_MAJOR_VERSION + 4;

        private static byte[] preparePacket(IVersion version) {
            byte[] cmd = createPacketBytes(version);
            cmd[POS_CMD] = SAPCmd.HANDSHAKE;
            return cmd;
        }

        private SAPHandshake() {
            super(preparePacket(Version.VERSION));

        }

        private SAPHandshake(IJDWPPacket packet) {
            super(packet.getBytes());
        }

        @Override
        public IVersion getVersion() {
            return (IVersion) super.getTransferedObject();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append(" ").append(getVersion());
            return sb.toString();
        }
    }

    private static class SAPMessage extends JDWPPacket implements ISAPCmdMessage {

        private static final int POS_SEVERITY_BYTE = HEADER_LENGTH;
        private static final int POS_MESSAGE_STRING = POS_SEVERITY_BYTE + 1;
        private static final String ENCODING = "UTF-8";

        private static byte[] preparePacket(ISAPCmdMessage.Severity severity, String message) {
            byte[] msgBytes = new byte[0];
            try {
                msgBytes = message.getBytes(ENCODING);
            } catch (UnsupportedEncodingException ex) {
                T.catching(ex);
            }
            int stringLength = msgBytes.length + 4; //4 bytes for length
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

        private SAPMessage(ISAPCmdMessage.Severity severity, String message) {
            super(preparePacket(severity, message));
            this.message = message;
            this.severity = severity;
        }

        private SAPMessage(IJDWPPacket packet) {
            super(packet.getBytes());
            try {
                message = new String(packet.getBytes(), POS_MESSAGE_STRING + 4, getInt(packet.getBytes(), POS_MESSAGE_STRING), ENCODING);
            } catch (UnsupportedEncodingException ex) {
                T.catching(ex); //should never occour
                message = "Error in parsing the command: Incoming message was not UTF-8 encoded";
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

    private static class JDWPEvent implements IJDWPEvent {

        final static int REQUEST_DISTANCE = 1;
        final IDSizes idSizes;
        final int startPos;
        final byte[] events;

        private JDWPEvent(IDSizes idSizes, int startPos, byte[] events) {
            this.idSizes = idSizes;
            this.startPos = startPos;
            this.events = events;
        }

        @Override
        public int getEventKind() {
            return events[startPos] & 0x000000ff;
        }

        @Override
        public long getRequestId() {
            return getInt(events, startPos + REQUEST_DISTANCE);
        }

        @Override
        public String toString() {
            StringBuffer ret = new StringBuffer("Event ");
            ret.append(JDWP.getEventKind(getEventKind()));
            ret.append("; requestId= ").append(getRequestId());
            return ret.toString();
        }
    }

    private static class InThread extends JDWPEvent implements IJDWPEvent.InThread {

        final static int THREAD_DISTANCE = REQUEST_DISTANCE + 4;

        private InThread(IDSizes idSizes, int startPos, byte[] events) {
            super(idSizes, startPos, events);
        }

        @Override
        public long getThreadID() {
            return getLong(events, startPos + THREAD_DISTANCE, idSizes.objectIdSize);
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder(super.toString());
            ret.append("; threadId= ").append(getThreadID());
            return ret.toString();
        }

    }

    private static class ClassUnload extends JDWPEvent implements IJDWPEvent.ClassUnload {

        private final static int SIGNATURE_DISTANCE = REQUEST_DISTANCE + 4;

        private ClassUnload(IDSizes idSizes, int startPos, byte[] events) {
            super(idSizes, startPos, events);
        }

        @Override
        public String signature() {
            return getString(events, startPos + SIGNATURE_DISTANCE);
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder(super.toString());
            ret.append("; signature= ").append(signature());
            return ret.toString();
        }
    }

    private static class SAPCompressedCommand extends JDWPPacket implements ISAPCompressedCommand {
        private static final Deflater DEFLATER = new Deflater(Deflater.BEST_COMPRESSION);
        private static final Inflater INFLATER = new Inflater();
        
        private static byte[] buildCompressedCommand(IJDWPPacket packet) throws JDWPException {
            byte[] ret = null;
            byte[] packetBytes = packet.getBytes();
            int expectedSize = packetBytes.length;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(expectedSize);
            DEFLATER.reset();
            DeflaterOutputStream compressStream = new DeflaterOutputStream(outStream, DEFLATER, expectedSize);
            
            try {
                compressStream.write(packetBytes);
            } catch (IOException ex) {
                throw new JDWPException("Compressed command cannot be built", ex);
            } finally {
                try {
                    compressStream.close();
                } catch (IOException ex) {
                    throw new JDWPException("Compressed command cannot be built correctly",ex);
                }
            }
            
            byte[] compressed = outStream.toByteArray();
            ret = new byte[HEADER_LENGTH + compressed.length];
            System.arraycopy(compressed, 0, ret, HEADER_LENGTH, compressed.length);
            putLength(ret.length, ret);
            ret[POS_CMD_GROUP] = SAP_CMD_GROUP;
            ret[POS_CMD] = SAPCmd.COMPRESSED_CMD;
            ret[POS_FLAG] = 0;// it is no reply packet
            return ret;
        }

        private SAPCompressedCommand(byte[] packet) {
            super(packet);
        }

        private SAPCompressedCommand(IJDWPPacket packet) throws JDWPException {
            super(buildCompressedCommand(packet));
            setId(getNextCommandId());
        }
        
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

        @Override
        public IJDWPPacket decompress() {
            byte[] compressed = getBytes();
            int expectedSize = compressed.length*5;
            ByteArrayInputStream inStream = new ByteArrayInputStream(compressed,HEADER_LENGTH,compressed.length-HEADER_LENGTH);
            INFLATER.reset();
            InflaterInputStream decompressStream = new InflaterInputStream(inStream,INFLATER,expectedSize);
            byte[] ret = new byte[expectedSize];
            int index = 0;
            int nextByte = -1;
            try {
                while ((nextByte = decompressStream.read()) != -1) {
                    ret[index] = (byte) nextByte;
                    index++;
                    if (index == ret.length) {
                        byte[] nextBuffer = new byte[ret.length + compressed.length];
                        System.arraycopy(ret, 0, nextBuffer, 0, ret.length);
                        ret = nextBuffer;
                    }
                }
                byte[] finalBuffer = new byte[index];
                System.arraycopy(ret, 0, finalBuffer, 0, index);
                ret = finalBuffer;
            } catch (IOException ioEx) {
                T.catching("Packet cannot be decompressed"+toString(), ioEx);
                throw new RuntimeException("Packet: " + toString() + " cannot be decompressed", ioEx);
             
            }
            return SAPCommandFactory.createJDWPPacket(ret);
        }
    }

    private static class ReplyPacket extends JDWPPacket implements IJDWPReplyPacket {

        private ReplyPacket(byte[] packet) {
            super(packet);
        }

        // ------------------------------------- calling super class methods ----------------------//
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
            int ret = ((getBytes()[POS_CMD_GROUP] & 0xFF) << 8) + (getBytes()[POS_CMD] & 0xFF);
            return ret;
        }

        @Override
        public String getErrorText() {
            return JDWP.getErrorCode(getErrorCode());
        }
    }

    private static class GetValuesReplyPacket extends ReplyPacket implements IJDWPGetValuesReply{
        private final IDSizes idSizes;
        private IJDWPValue[] values;
        
        private GetValuesReplyPacket(IJDWPPacket packet,IDSizes idSizes){
            super(packet.getBytes());
            this.idSizes = idSizes;
        }
        
        @Override
        public int getNoOfValues(){
            if (values == null){
                values = createValues(getBytes(), HEADER_LENGTH,idSizes);
            }
            return values.length;
        }
        
        @Override
        public IJDWPValue[] getValues(){
            if (values == null){
                values = createValues(getBytes(), HEADER_LENGTH,idSizes);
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

    private static class ObjectRefGetValuesPacket extends ObjectRefCommandPacket implements IJDWPObjectRefCmd.GetValues {

        private long[] fieldIds = null;
        private int size = -1;

        private ObjectRefGetValuesPacket(byte[] packet, IDSizes idSizes) {
            super(packet, idSizes);
        }

        @Override
        public long[] getFieldIds() {
            if (fieldIds == null) {
                fieldIds = new long[getNoOfValues()];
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
            return getLong(getBytes(), HEADER_LENGTH, idSizes.objectIdSize);
        }
    }

    private static class ArrayRefGetValuesCommand extends ArrayRefCommandPacket implements IJDWPArrayRefCmd.GetValues {

        private ArrayRefGetValuesCommand(byte[] packet, IDSizes idSizes) {
            super(packet, idSizes);
        }

        @Override
        public int getFirstIndex() {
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
            return getInt(getBytes(), HEADER_LENGTH);
        }
    }

    public static class SAPCmd {

        public static final byte CMD_PAIR = 3;
        public static final byte CMD_COLLECTION = 2;
        public static final byte PING_OF_DEATH = 4;
        public static final byte PONG_OF_LIVE = 5;
        public static final byte OBJECT_TRANSFER = 6;
        public static final byte COMPRESSED_CMD = 7;
        public static final byte HANDSHAKE = 8;
        // command to write messages from proxy to client
        public static final byte MESSAGE = 9;
        private static Map commands = null;

        public static String getCommand(byte cmd) {
            if (commands == null) {
                commands = new HashMap();
                Field[] fields = SAPCmd.class.getFields();
                byte value;
                for (int i = 0; i < fields.length; i++) {
                    try {
                        value = fields[i].getByte(null);
                        commands.put(new Byte(value), fields[i].getName());
                    } catch (Exception ex) {
                        T.catching("Error while filling speaking commands map", ex);
                    }
                }
            }
            return (String) commands.get(new Byte(cmd));
        }

        private SAPCmd() {
        }
    }

    private static class JDWPPacket implements IJDWPPacket {

        private static final String JDWP_HANDSHAKE = "JDWP-Handshake";
        private static final byte[] JDWP_HANDSHAKE_B = JDWP_HANDSHAKE.getBytes();
        private byte[] packet = null;
        private int hash = 0;

        private JDWPPacket(byte[] packet) {
            if (packet == null || packet.length < HEADER_LENGTH) {
                throw new IllegalArgumentException("Invalid packet");
            }
            this.packet = packet;
        }

        @Override
        public int getId() {
            int result = ((packet[POS_ID] & 0xFF) << 24) + ((packet[POS_ID + 1] & 0xFF) << 16);
            result += (packet[POS_ID + 2] & 0xFF) << 8;
            result += packet[POS_ID + 3] & 0xFF;
            return result;
        }

        @Override
        public void setId(int id) {
            packet[POS_ID + 3] = (byte) (id & 0xff);
            packet[POS_ID + 2] = (byte) (id >>> 8 & 0xff);
            packet[POS_ID + 1] = (byte) (id >>> 16 & 0xff);
            packet[POS_ID] = (byte) (id >>> 24 & 0xff);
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
            int result = ((packet[POS_CMD_GROUP] & 0xFF) << 8) + (packet[POS_CMD] & 0xFF);
            return result;
        }

        @Override
        public int getSize() {
            return packet.length;
        }

        @Override
        public byte[] getBytes() {
            return packet;
        }

        @Override
        public boolean isReplyPacket() {
            return (packet[POS_FLAG] & 0x80) == 0x80;
        }

        @Override
        public boolean isSAPCommand() {
            return packet[POS_CMD_GROUP] == SAP_CMD_GROUP;
        }

        @Override
        public String toString() {
            if (getCommand() == 0x7368 && Arrays.equals(packet, JDWP_HANDSHAKE_B)) {
                return JDWP_HANDSHAKE;
            } else {
                StringBuilder buf = new StringBuilder();
                buf.append("CMD- Id:");
                buf.append(getId());
                String cmdName = JDWP.getCommandName(getCommand());
                if (cmdName == null && isSAPCommand()) {
                    StringBuilder sb = new StringBuilder("SAP_COMMAND - ");
                    sb.append(SAPCmd.getCommand(getCommandNumber()));
                    cmdName = sb.toString();
                }
                if (cmdName == null) { //if there is no command name set it to set-cmd until it is moved to a analyzer
                    StringBuilder sb = new StringBuilder();
                    sb.append(getCommandSet()).append("-").append(getCommandNumber());
                    cmdName = sb.toString();
                }
                if ((getFlag() & 0x80) > 0) {
                    buf.append(" Rpl: ErrorCode=").append(JDWP.getErrorCode(((getBytes()[POS_CMD_GROUP] & 0xFF) << 8) + (getBytes()[POS_CMD] & 0xFF)));
                } else {
                    buf.append(" Cmd:").append(cmdName);
                }
                appendData(buf);
                return buf.toString();
            }
        }

        private void appendData(StringBuilder b) {
            b.append(" data: ");
            int bLength = HEADER_LENGTH;
            if (jdwpByteLogDepth < 0) {
                bLength = getBytes().length;
            } else {
                bLength = Math.min(jdwpByteLogDepth+HEADER_LENGTH,getBytes().length);
            }
            for (int i = HEADER_LENGTH; i < bLength; i++) {
                b.append(packet[i] & 0xFF);
                b.append(" ");
            }

            if (b.length() > 300) {

                b.append("\r\n");
            }
            int cLength = HEADER_LENGTH;
            if (jdwpStringLogLength < 0) {
                cLength = getBytes().length;
            } else {
                cLength = Math.min(jdwpStringLogLength+HEADER_LENGTH,getBytes().length);
            }
            for (int i = HEADER_LENGTH; i < cLength; i++) {
                char c = (char) getBytes()[i];
                if (c > 31 && c < 127) {
                    b.append(c);
                } else {
                    if ((jdwpStringLogLength != -2) ||//remove all existing unintelligible characters
                            (b.charAt(b.length()-1) != 127)) {//remove subsequent unintelligible characters
                        b.append((char) 127);
                    }
                }
            }
        }

        public String toString1() {
            StringBuffer byteString = new StringBuffer();
            for (int i = 0; i < packet.length; i++) {
                byteString.append(packet[i] & 0xFF);
                byteString.append(" ");
            }
            return byteString.toString();
        }

        public String toString2() {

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
                        appendBytes(buf, packet, 11, packet.length - 1);
                    } else {
                        for (int i = 11; i < packet.length; i++) {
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
                        appendBytes(buf, packet, 11, packet.length - 1);
                    } else {
                        for (int i = 11; i < packet.length; i++) {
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

        @Override
        public boolean isIdentical(IJDWPPacket other) {
            boolean ret = true;
            byte[] b1 = other.getBytes();
            byte[] b2 = getBytes();
            if (b1.length == b2.length) {
                for (int i = 0; i < b2.length && ret; i++) {
                    ret = b1[i] == b2[i];
                }
            } else {
                ret = false;
            }
            return ret;
        }
        
        
        @Override
        public boolean equals(Object obj){
            boolean ret = this == obj;
            if (!ret && obj instanceof IJDWPPacket){
                byte[] b1 = ((IJDWPPacket)obj).getBytes();
                byte[] b2 = getBytes();
                if (b1.length == b2.length){
                    ret = true;
                    for (int i = 0; i < b1.length && ret; i++){
                        if (i < POS_ID || i > POS_ID+3){ //the id field is not evaluated within equality check
                            ret = b1[i] == b2[i];
                        }
                    }                    
                }
            }
            return ret;
        }
        
        @Override
        public int hashCode(){
            if (hash == 0){
                byte[] b = getBytes();
                for (int i=0; i < HEADER_LENGTH; i++){
                   if (i<POS_ID || i > POS_ID+3){//the id field is not evaluated, as in the equality check
                       hash = (31 * hash) + b[i];
                   }
                }
            }
            return hash;
        }
        
    }

    private SAPCommandFactory() {
    }
}
