/*
 * Forwards JDWP packets to a write queue. While filtering is on, it drops a reply whose id was
 * recorded earlier. An id is recorded only when a reply is forwarded with sentPreliminary set. All
 * methods lock the instance. start and stop toggle filtering without clearing ids, and reset
 * clears them.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

import java.util.HashSet;
import java.util.Set;

class DoubleReplyPacketBlocker {

   private Set sentReplypackets = new HashSet(500);
   private IJDWPWriteQueue writeQueue  = null;
   private boolean filtering    = false;

   DoubleReplyPacketBlocker(IJDWPWriteQueue writeQueue) {
      this.writeQueue = writeQueue;
   }

   synchronized void putToWriteQueue(IJDWPPacket packet,boolean sentPreliminary) {
      if (packet.isReplyPacket() && filtering) {
         Integer id = new Integer(packet.getId());

         if (sentReplypackets.contains(id)) { return; }

         writeQueue.putToQueue(packet);

         // E.g. reply 7 sent preliminary is forwarded and recorded, and the next reply 7 is
         // dropped.
         if (sentPreliminary) {sentReplypackets.add(id); }
      } else {
         writeQueue.putToQueue(packet);
      }
   }

   synchronized void start() {
      filtering = true;
   }

   synchronized void stop() {
      filtering = false;
   }

   synchronized void reset() {
      sentReplypackets.clear();
   }
}
