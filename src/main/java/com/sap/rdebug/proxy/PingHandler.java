package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.ISAPCmdPing;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.tc.logging.Location;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class encapsulates the standard use cases for the ping command between the debugproxy client and server.
 * 
 */
public abstract class PingHandler {

  private static final Location TRACE = Location.getLocation(PingHandler.class);

  private ISAPCmdPing currentSendPing  = null;

  private long        currentPingSendTime = 0;

  private Timer timeOutTimer;

  /**
   * Do the transmission of a "regular ping" to the other party.
   * 
   * @param timeOut time out information for this ping
   */
  public void doPing(int timeOut) {
    doPing(null, timeOut);
  }

  /**
   * Do the transmission of a ping to the other party.
   * 
   * @param ping Send this ping to the other party.
   */
  public void doPing(ISAPCmdPing ping, int timeOut) {
    // Only one ping is tracked. A new doPing replaces the pending one and cancels its timer, so a
    // late pong for the earlier ping no longer matches.
    ISAPCmdPing pingCmd;
    if (ping == null) {
      pingCmd = SAPCommandFactory.createPingCommand(0);
    } else {
      pingCmd = ping;
    }
    // Taken before sendPing(), so the measured duration includes sending.
    currentPingSendTime = System.currentTimeMillis();
    sendPing(pingCmd);
    currentSendPing = pingCmd;

    // *** Timeout handling
    if (timeOutTimer != null) {
      timeOutTimer.cancel();
    }
    // Each ping gets its own Timer thread; the timer is cancelled by the matching pong or by the
    // timeout task itself.
    timeOutTimer = new Timer();
    timeOutTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        // Runs on the Timer thread, not on the caller's thread.
        handlePingTimeOut();
        timeOutTimer.cancel();
        timeOutTimer = null;
        currentSendPing = null;
      }
    }, timeOut);
  }

  /**
   * Handle incoming pings and pongs.
   * 
   * @param pingCmd
   */
  public void handlePingReceived(ISAPCmdPing pingCmd) {

    if (!pingCmd.isAnswer()) {
      long startTime = System.currentTimeMillis();
      // The reply echoes id and size so the sender can match it to its pending ping.
      ISAPCmdPing pong = SAPCommandFactory.createPingReply(pingCmd.getId(), pingCmd.getSize());
      // We send an answer
      sendPing(pong);
      if (TRACE.beDebug()) {
        long preparationTime = System.currentTimeMillis() - startTime;
        TRACE.debugT("Pong preparation time: " + preparationTime);
      }
    } else {
      // Incoming pong
      // we just check whether there is a pending ping ...
      if (this.currentSendPing != null && pingCmd.getId() == this.currentSendPing.getId()) {
        // ... and whether this is the answer corresponding to this very ping request
        long duration = System.currentTimeMillis() - this.currentPingSendTime;
        // The timeout task may have cleared the field meanwhile.
        Timer timer = this.timeOutTimer;
        if (timer != null) {
          timer.cancel();
        }
        this.currentSendPing = null;
        handlePingAnswerReceived(this.currentPingSendTime, duration);
      }
    }
  }

  /**
   * This call will happen when the time out period is reached without ping reply received.
   */
  protected abstract void handlePingTimeOut();

  /**
   * Send a ping to the corresponding other party.
   * 
   * @param ping
   */
  protected abstract void sendPing(ISAPCmdPing ping);

  /**
   * This will happen when the answer to the pending ping has been received.
   * 
   * @param sendTime The time in milliseconds when the ping was sent.
   * @param duration Milliseconds between sending the ping and receiving its answer.
   */
  protected abstract void handlePingAnswerReceived(long sendTime, long duration);

}
