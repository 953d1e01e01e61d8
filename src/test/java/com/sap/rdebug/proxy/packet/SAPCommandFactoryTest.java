package com.sap.rdebug.proxy.packet;

import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SAPCommandFactoryTest {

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
