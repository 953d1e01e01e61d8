package com.sap.rdebug.proxy.packet;

/**
 * Size values to parse incoming packets which fail to
 * provide sufficient information, read from the reply:
 * <ol>
 * 	<li><b>int</b> - byte size of fieldId</li>
 * 	<li><b>int</b> - byte size of methodId</li>
 * 	<li><b>int</b> - byte size of objectId</li>
 * 	<li><b>int</b> - byte size of referenceTypeId</li>
 * 	<li><b>int</b> - byte size of frameId</li>
 * </ol>
 */
public class IDSizes {
  
  /**
   * Size of a required field id.
   */
  public final int fieldIdSize;
  
  /**
   * Size of a required method id.
   */
  public final int methodIdSize;
  
  /**
   * Size of a required object id.
   */
  public final int objectIdSize;
  
  /**
   * Size of a required reference type id.
   */
  public final int referenceTypeIdSize;
  
  /**
   * Size of a required frame id.
   */
  public final int frameIdSize;
  
  /**
   * Size of a required tagged object id.
   */
  public final int taggedObjectIdSize;
  
  /**
   * Size of a required class id.
   */
  public final int classIdSize;
  
  /**
   * Size of a required interface id.
   */
  public final int interfaceIdSize;
  
  /**
   * Size of a required array type id.
   */
  public final int arrayTypeIdSize;
  
  /**
   * Size of a required location id.
   */
  public final int locationIdSize;
  
  /**
   * @param idSizesReply the raw ID sizes reply packet coming from the
   * virtual machine.
   */
  IDSizes(IJDWPPacket idSizesReply) {
    // The JDWP reply header is 11 bytes (length, id, flags, error code), so the five 4-byte sizes
    // start at offsets 11, 15, 19, 23 and 27.
    byte[] packet = idSizesReply.getBytes();
    this.fieldIdSize = SAPCommandFactory.getInt(packet, 11);
    this.methodIdSize = SAPCommandFactory.getInt(packet, 15);
    this.objectIdSize = SAPCommandFactory.getInt(packet, 19);
    this.referenceTypeIdSize = SAPCommandFactory.getInt(packet, 23);
    this.frameIdSize = SAPCommandFactory.getInt(packet, 27);
    // A tagged object id is one tag byte followed by an object id.
    this.taggedObjectIdSize = 1 + objectIdSize;
    // Class, interface and array type ids share the reference type id size.
    this.classIdSize = referenceTypeIdSize;
    this.interfaceIdSize = referenceTypeIdSize;
    this.arrayTypeIdSize = referenceTypeIdSize;
    // A location is a type tag byte, a class id, a method id and an 8-byte index; with 8-byte ids
    // that is 1+8+8+8 = 25.
    this.locationIdSize = 
      1 + classIdSize + methodIdSize + 8;
  }
}
