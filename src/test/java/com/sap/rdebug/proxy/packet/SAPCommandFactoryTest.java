/*
 * Builds SAP commands and JDWP packets through SAPCommandFactory, turns each into wire bytes and
 * parses the bytes back, checking that the parsed copy matches what was built. idSizes supplies
 * 8-byte id sizes, which the event splitter and the typed views need to find where each field
 * ends. data trims a ByteBuffer to the bytes actually written. Further tests check the names in
 * toString output, handshake detection, compression by several threads at once and the split of a
 * composite event.
 */
package com.sap.rdebug.proxy.packet;

import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SAPCommandFactoryTest {

    /** Id sizes of 8 bytes each, read from an id-sizes reply. */
    private static IDSizes idSizes() throws JDWPException {
        // The reply data holds five ints, the JDWP field, method, object, reference type and frame
        // id sizes, all set to 8.
        return SAPCommandFactory.createNewIdSizes(packet(1, 0x80, 0, 0, data(ByteBuffer.allocate(20)
                .putInt(8).putInt(8).putInt(8).putInt(8).putInt(8))));
    }

    private static byte[] data(ByteBuffer buffer) {
        // Only the bytes up to the buffer's position were written; the rest of the allocation is
        // cut off.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static IJDWPPacket readBack(IJDWPPacket packet) {
        // The packet is parsed from a copy of its wire bytes, so the result is rebuilt from the
        // bytes alone and not from the built object.
        return SAPCommandFactory.createSAPCommand(SAPCommandFactory.createJDWPPacket(packet.getBytes().clone()));
    }

    @Test
    void sapCommandsAreReadBackAndJdwpNamesShown() {
        ISAPCmdMessage message = SAPCommandFactory.createSAPMessage(ISAPCmdMessage.Severity.WARNING, "Port 80 not allowed");
        ISAPCmdMessage readMessage = (ISAPCmdMessage) readBack(message);
        assertEquals("Port 80 not allowed", readMessage.getMessage());
        assertEquals(ISAPCmdMessage.Severity.WARNING, readMessage.getSeverity());

        ISAPHandshake handshake = (ISAPHandshake) readBack(SAPCommandFactory.createSAPHandshake());
        assertEquals(Version.VERSION, handshake.getVersion());

        assertTrue(packet(3, 0, 1, 1).toString().contains("VirtualMachine.Version"));
        // The flag 0x80 marks a reply, so the two bytes after it are read as the error code, here
        // 10.
        assertTrue(packet(3, 0x80, 0, 10).toString().contains("ErrorCode=INVALID_THREAD"));
    }

    @Test
    void everySapCommandReadsBackWhatWasBuilt() throws JDWPException {
        ISAPCmdPing ping = SAPCommandFactory.createPingCommand(20);
        ISAPCmdPing readPing = assertInstanceOf(ISAPCmdPing.class, readBack(ping));
        assertFalse(readPing.isAnswer());
        // 31 equals the 11-byte header plus the 20 passed in when the ping was made.
        assertEquals(31, readPing.getSize());
        // A reply built from the ping's id keeps that id and is marked as an answer.
        ISAPCmdPing pong = assertInstanceOf(ISAPCmdPing.class, readBack(SAPCommandFactory.createPingReply(ping.getId(), 0)));
        assertTrue(pong.isAnswer());
        assertEquals(ping.getId(), pong.getId());

        IJDWPPacket command = packet(4, 0, 1, 7);
        IJDWPPacket reply = packet(4, 0x80, 0, 0, new byte[20]);
        // A pair wraps a command and its reply; both must come back byte for byte.
        ISAPCmdPair pair = assertInstanceOf(ISAPCmdPair.class, readBack(SAPCommandFactory.createCommandPair(command, reply)));
        assertTrue(pair.getRequest().isIdentical(command));
        assertTrue(pair.getReply().isIdentical(reply));

        // A composite event packet, command set 64 and command 100, with a single data byte.
        IJDWPPacket event = packet(9, 0, 64, 100, new byte[] {2});
        // A collection may hold plain packets and SAP commands such as the pair; both are parsed
        // back in their order.
        ISAPCmdCollection collection = assertInstanceOf(ISAPCmdCollection.class, readBack(SAPCommandFactory
                .createCollectionCommand(ISAPCmdCollection.TYPE_ADD_INFO_COLLECTION, List.of(event, pair))));
        assertEquals(ISAPCmdCollection.TYPE_ADD_INFO_COLLECTION, collection.getType());
        assertTrue(((IJDWPPacket) collection.getContainedPackets().get(0)).isIdentical(event));
        ISAPCmdPair readPair = assertInstanceOf(ISAPCmdPair.class, collection.getContainedPackets().get(1));
        assertTrue(readPair.getReply().isIdentical(reply));

        IJDWPPacket large = packet(5, 0x80, 0, 0, new byte[20000]);
        ISAPCompressedCommand compressed = SAPCommandFactory.createCompressedCommand(large);
        // 20000 zero bytes compress well, so the compressed command is smaller than the packet.
        assertTrue(compressed.getSize() < large.getSize());
        // Decompressing the parsed copy gives back the original packet.
        assertTrue(assertInstanceOf(ISAPCompressedCommand.class, readBack(compressed)).decompress().isIdentical(large));

        ArrayList<String> object = new ArrayList<String>(List.of("a", "b"));
        ISapCmdObjectTransfer transfer = assertInstanceOf(ISapCmdObjectTransfer.class,
                readBack(SAPCommandFactory.createObjectTransferCommand(object)));
        assertEquals(object, transfer.getTransferedObject());
        // A File passed in comes back as null from the transfer, unlike the list.
        assertNull(((ISapCmdObjectTransfer) readBack(SAPCommandFactory.createObjectTransferCommand(new File("x"))))
                .getTransferedObject());
    }

    @Test
    void packetsCompressedByThreadsAtTheSameTimeComeBackIntact() throws InterruptedException {
        // Assertion errors thrown in other threads do not fail the test by themselves, so each
        // thread records them here and the main thread checks after joining that the list is
        // empty.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            byte[] data = new byte[5000];
            // Each thread gets its own seeded random data, so the threads compress different
            // content at the same time.
            new Random(t).nextBytes(data);
            IJDWPPacket large = packet(t, 0x80, 0, 0, data);
            threads.add(new Thread(() -> {
                try {
                    // 300 rounds per thread raise the chance that threads compress at the same
                    // moment.
                    for (int i = 0; i < 300; i++) {
                        assertTrue(SAPCommandFactory.createCompressedCommand(large).decompress().isIdentical(large));
                    }
                } catch (Throwable ex) {
                    failures.add(ex);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(List.of(), failures);
    }

    @Test
    void namesOfCommandsErrorsAndSapCommandsAppearInToString() {
        // The error code 10 is named INVALID_THREAD.
        assertEquals("INVALID_THREAD", ((IJDWPReplyPacket) packet(1, 0x80, 0, 10)).getErrorText());
        // 0x12 and 0x34 read as one two-byte error code give 0x1234, which is 4660; that code has
        // no name and is shown as a number.
        assertTrue(packet(1, 0x80, 0x12, 0x34).toString().contains("ErrorCode=4660"));
        // An unknown command set is shown as the set and command numbers joined by a dash.
        assertTrue(packet(1, 0, 99, 1).toString().contains("Cmd:99-1"));
        assertTrue(SAPCommandFactory.createSAPMessage(ISAPCmdMessage.Severity.INFO, "m").toString()
                .contains("SAP_COMMAND - MESSAGE"));
        // Command set 0xF0 with command 9 has no JDWP name, so the name is null.
        assertNull(JDWP.getCommandName(JDWP.getCommandPair((byte) 0xF0, (byte) 9)));
        assertEquals("BREAKPOINT", JDWP.getEventKind(2));
        // An unknown event kind is shown as its number.
        assertEquals("77", JDWP.getEventKind(77));

        assertTrue(SAPCommandFactory.isHandshake("JDWP-Handshake".getBytes()));
        // Handshake detection needs all 14 bytes to match, so one changed byte or a shorter array
        // fails.
        assertFalse(SAPCommandFactory.isHandshake("JDWP-Handshakx".getBytes()));
        assertFalse(SAPCommandFactory.isHandshake("JDWP".getBytes()));
        // A handshake turned into a packet prints as its text.
        assertEquals("JDWP-Handshake", SAPCommandFactory.createJDWPPacket("JDWP-Handshake".getBytes()).toString());
    }

    @Test
    void compositeEventIsSplitIntoItsEvents() throws JDWPException {
        byte[] signature = "Lfoo/Bar;".getBytes(StandardCharsets.UTF_8);
        // Composite event data: suspend policy 1 and a count of 5 events.
        ByteBuffer events = ByteBuffer.allocate(200).put((byte) 1).putInt(5);
        // THREAD_START: kind 6, request id 5 and thread id 0x1234, which prints as 4660 below.
        events.put((byte) 6).putInt(5).putLong(0x1234);
        // BREAKPOINT: kind 2, request id 7 and thread 0x99, followed by a 25-byte location.
        events.put((byte) 2).putInt(7).putLong(0x99).put(new byte[25]);
        // CLASS_UNLOAD: kind 9, request id 3 and the signature as a length-prefixed string.
        events.put((byte) 9).putInt(3).putInt(signature.length).put(signature);
        // VM_START: kind 90, request id 0 and thread 0x77.
        events.put((byte) 90).putInt(0).putLong(0x77);
        // CLASS_PREPARE: kind 8, request id 11, thread 0x42, type tag 1, type id 0x43, then the
        // signature and status 7.
        events.put((byte) 8).putInt(11).putLong(0x42).put((byte) 1).putLong(0x43).putInt(signature.length).put(signature).putInt(7);
        IJDWPEvent[] split = SAPCommandFactory.createJDWPEvents(packet(1, 0, 64, 100, data(events)), idSizes());

        // All five events are read, which works only if every variable-length field, such as the
        // location and the signatures, is skipped by the right number of bytes.
        assertEquals(5, split.length);
        assertEquals("Event THREAD_START; requestId= 5; threadId= 4660", split[0].toString());
        assertEquals(2, split[1].getEventKind());
        assertEquals(7, split[1].getRequestId());
        assertEquals(0x99, ((IJDWPEvent.InThread) split[1]).getThreadID());
        assertEquals("Lfoo/Bar;", ((IJDWPEvent.ClassUnload) split[2]).signature());
        assertEquals(3, split[2].getRequestId());
        assertEquals(0x77, ((IJDWPEvent.InThread) split[3]).getThreadID());
        assertEquals(11, split[4].getRequestId());
        assertEquals(0x42, ((IJDWPEvent.InThread) split[4]).getThreadID());

        // Without id sizes the events cannot be split, and an empty array comes back.
        assertEquals(0, SAPCommandFactory.createJDWPEvents(packet(1, 0, 64, 100, data(events)), null).length);
    }

    @Test
    void typedViewsReadTheirIdsAndValues() throws JDWPException {
        IDSizes sizes = idSizes();
        // A location is a type tag byte, a class id, a method id and an 8-byte index: 1 + 8 + 8 +
        // 8 = 25.
        assertEquals(25, sizes.locationIdSize);
        // ThreadReference.Frames data: thread id 0x10, start frame 0 and length -1.
        assertEquals(0x10, SAPCommandFactory.createThreadReferenceCommand(
                packet(1, 0, 11, 6, data(ByteBuffer.allocate(16).putLong(0x10).putInt(0).putInt(-1))), sizes).getThreadId());

        // ObjectReference.GetValues data: object id 0x20, a count of 2 and two field ids.
        IJDWPObjectRefCmd.GetValues objectValues = SAPCommandFactory.createObjectRefGetValuesCommand(
                packet(1, 0, 9, 2, data(ByteBuffer.allocate(28).putLong(0x20).putInt(2).putLong(1).putLong(2))), sizes);
        assertEquals(0x20, objectValues.getObjectId());
        assertArrayEquals(new long[] {1, 2}, objectValues.getFieldIds());

        // ReferenceType.GetValues data: type id 0x30, a count of 1 and one field id.
        IJDWPReferenceTypeCmd.GetValues typeValues = SAPCommandFactory.createRefTypeGetValuesCommand(
                packet(1, 0, 2, 6, data(ByteBuffer.allocate(20).putLong(0x30).putInt(1).putLong(3))), sizes);
        assertEquals(0x30, typeValues.getReferenceTypeId());
        assertEquals(1, typeValues.getNoOfValues());
        assertArrayEquals(new long[] {3}, typeValues.getFieldIds());

        // ArrayReference.GetValues data: array id 0x40, first index 2 and length 5.
        IJDWPArrayRefCmd.GetValues arrayValues = SAPCommandFactory.createArrayRefGetValuesCommand(
                packet(1, 0, 13, 2, data(ByteBuffer.allocate(16).putLong(0x40).putInt(2).putInt(5))), sizes);
        assertEquals(0x40, arrayValues.getArrayId());
        assertEquals(2, arrayValues.getFirstIndex());
        assertEquals(5, arrayValues.getLength());

        // StackFrame.GetValues data starts with the thread id and then the frame id.
        IJDWPStackFrameCmd frame = SAPCommandFactory.createStackFrameCommand(
                packet(1, 0, 16, 1, data(ByteBuffer.allocate(16).putLong(0x50).putLong(0x51))), sizes);
        assertEquals(0x50, frame.getThreadId());
        assertEquals(0x51, frame.getFrameId());

        // Three tagged values: an int 7, an object 0x60 and a boolean 1.
        IJDWPGetValuesReply values = SAPCommandFactory.createGetValuesReply(packet(1, 0x80, 0, 0, data(ByteBuffer.allocate(30)
                .putInt(3).put((byte) 'I').putInt(7).put((byte) 'L').putLong(0x60).put((byte) 'Z').put((byte) 1))), sizes);
        assertEquals(3, values.getNoOfValues());
        IJDWPValue[] read = values.getValues();
        assertEquals('I', read[0].getType());
        // An int value takes its tag byte plus 4 bytes, which gives length 5.
        assertEquals(5, read[0].getLength());
        assertEquals(0x60, read[1].getObjectId());
        // An object value takes its tag byte plus an 8-byte object id, which gives length 9.
        assertEquals(9, read[1].getLength());
        assertEquals('Z', read[2].getType());

        // The data of the event request reply is just the request id, 12.
        assertEquals(12, SAPCommandFactory.createEventRequestReplyPacket(
                (IJDWPReplyPacket) packet(1, 0x80, 0, 0, data(ByteBuffer.allocate(4).putInt(12)))).getEventRequestId());
        // A command packet with no data is rejected when read as an id-sizes reply.
        assertThrows(JDWPException.class, () -> SAPCommandFactory.createNewIdSizes(packet(1, 0, 1, 7)));
    }
}
