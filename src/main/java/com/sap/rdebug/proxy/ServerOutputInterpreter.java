/*
 * Takes each packet the backend sends and may replace it with a collection command from the
 * InfoCollector or compress it, then writes the result to the frontend's write queue. Collecting
 * stays off until setDoCollect(true). Compression is decided for each packet. With line properties
 * known and more than 100 bytes, the application-wide CompressionStatistics decide from size and
 * bandwidth; otherwise only packets above minSizeForCompression (5000 by default) are compressed.
 * Each successful compression's sizes and time are fed back into those statistics.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmdCollection;
import com.sap.rdebug.proxy.packet.JDWPException;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.tc.logging.Location;

/**
 * Reads packets coming from the backend server and forwards them to the frontend
 */
class ServerOutputInterpreter {

  private static final Location TRACE =
    Location.getLocation(ServerOutputInterpreter.class);


  private IDMapper replyChannel = null;
  private IJDWPWriteQueue frontendWriteQueue = null;
  private InfoCollector infoCollector = null;
  private boolean doCollect = false;
  /**
   * This threshold applies only while no line properties are set; a packet of exactly this size is
   * not compressed.
   */
  private int minSizeForCompression = 5000;

  // latest line properties
  private LineProperties latestLineProperties = null;


  ServerOutputInterpreter(IDMapper idMapper,
                          IJDWPWriteQueue frontendWriteQueue,
                          InfoCollector infoCollector) {
    this.replyChannel = idMapper;
    this.frontendWriteQueue = frontendWriteQueue;
    this.infoCollector = infoCollector;
  }


  void readFromBackendQueue() {

    // Null means the backend queue was empty, so nothing is sent.
    IJDWPPacket nextPacket = this.replyChannel.removeFromQueue();
    if(nextPacket == null) return;

    if (TRACE.beDebug()) {
      StringBuffer buf = new StringBuffer("<- ");
      buf.append(nextPacket.toString());
      TRACE.debugT(buf.toString());
    }


    ISAPCmdCollection newCommand = null;
    if(doCollect) {
      // A null result leaves the original packet to be sent unchanged.
      newCommand = infoCollector.collect(nextPacket);
      if(newCommand != null && ServerProxy.TRACE.beDebug()) {
        ServerProxy.TRACE.debugT("Sending CollectionCmd: " + newCommand);
      }
    }

    // A collection command replaces the backend packet rather than being sent alongside it.
    IJDWPPacket toSend = newCommand != null ? newCommand : nextPacket;

    if (isCompressionRecommended(toSend.getSize()))  {
      try {
        NanoTimer timer = new NanoTimer();
        timer.start();
        IJDWPPacket compPacket = SAPCommandFactory.createCompressedCommand(toSend);
        timer.stop();

        // Each successful compression is recorded, feeding the statistics that decide later
        // packets once line properties are known.
        CompressionStatistics.getApplicationStatistics()
          .addResult(toSend.getSize(),
                     compPacket.getSize(),
                     timer.getMilliTime());

        if(TRACE.beDebug()) {
          TRACE.debugT("Actual compression statistics: "
                          + CompressionStatistics.getApplicationStatistics());
          // Compressed size as an integer percentage of the original; 1200 compressed bytes from
          // 6000 gives 20.
          int compressionRate = compPacket.getSize() * 100 / toSend.getSize();
          TRACE.debugT("Sending compressed CollectionCmd: Size:" + compPacket.getSize()
                          + "; Compression rate: " + compressionRate +
                          "%; Time needed for compression: " +
                          timer.getFormattedMilliTime());
        }
        toSend = compPacket;
      } catch (JDWPException ex) {
        ServerProxy.TRACE.catching("Cannot compress command" + toSend.toString(), ex);
      }
    }
    this.frontendWriteQueue.putToQueue(toSend);
  }


  void setDoCollect(boolean doCollect) { this.doCollect = doCollect; }


  void setMinCompressionSize(int minCompressionSize) {
    this.minSizeForCompression = minCompressionSize;
  }

  /**
   * @param properties latest line properties
   */
  void setLineProperties(LineProperties properties) {
    // Passing null switches compression decisions back to the fixed size threshold.
    this.latestLineProperties = properties;
  }


  /**
   * Checks whether compression is recommended
   * @return boolean
   */
  private boolean isCompressionRecommended(int size) {

    // With line properties set, an 80-byte packet is never compressed; without them, 6000 bytes is
    // compressed and 5000 is not.
    if (latestLineProperties != null && size > 100) {
      return CompressionStatistics
               .getApplicationStatistics()
                 .isCompressionRecommended(size, latestLineProperties.getBandWidth());
    } else {
      return size > minSizeForCompression;
    }
  }
}
