package com.sap.rdebug.proxy.packet;

/**
 * SAP specific command.
 * 
 * @see SAPCommandFactory 
 */
public interface ISAPCmd extends IJDWPPacket {

}
