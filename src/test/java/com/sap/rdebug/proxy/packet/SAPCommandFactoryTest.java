package com.sap.rdebug.proxy.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SAPCommandFactoryTest {

    /** A JDWP packet with the given header fields and data. */
    static IJDWPPacket packet(int id, int flag, int commandSet, int command, byte... data) {
        ByteBuffer buffer = ByteBuffer.allocate(11 + data.length);
        buffer.putInt(11 + data.length).putInt(id).put((byte) flag).put((byte) commandSet).put((byte) command).put(data);
        return SAPCommandFactory.createJDWPPacket(buffer.array());
    }

    @Test
    void sapCommandsAreReadBackAndJdwpNamesShown() {
        ISAPCmdMessage message = SAPCommandFactory.createSAPMessage(ISAPCmdMessage.Severity.WARNING, "Port 80 not allowed");
        ISAPCmdMessage readMessage = (ISAPCmdMessage) SAPCommandFactory.createSAPCommand(
                SAPCommandFactory.createJDWPPacket(message.getBytes()));
        assertEquals("Port 80 not allowed", readMessage.getMessage());
        assertEquals(ISAPCmdMessage.Severity.WARNING, readMessage.getSeverity());

        ISAPHandshake handshake = (ISAPHandshake) SAPCommandFactory.createSAPCommand(SAPCommandFactory.createSAPHandshake());
        assertEquals(Version.VERSION, handshake.getVersion());

        assertTrue(packet(3, 0, 1, 1).toString().contains("VirtualMachine.Version"));
        assertTrue(packet(3, 0x80, 0, 10).toString().contains("ErrorCode=INVALID_THREAD"));
    }
}
