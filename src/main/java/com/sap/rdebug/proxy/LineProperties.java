/*
 * Derives line latency and bandwidth from two timed pings of different sizes and keeps both as
 * doubles, serialized in a fixed order.
 */
package com.sap.rdebug.proxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;

public class LineProperties implements Serializable
{
  private static final long serialVersionUID = -5042980745786009798L;

  private double pingTime;
  private double bandWidth;

  private LineProperties()
  {
  }
  
  public LineProperties( long timeSmallPing, int sizeSmallPing, long timeLargePing, int sizeLargePing ) throws ProxyException
  {
    if ( timeLargePing <= timeSmallPing )
    {
      throw new ProxyException( "Invalid ping data: small ping time: " + timeSmallPing + "; large ping time:" + timeLargePing );
    }
    // Divides by 10^6 to reach the millisecond unit getPingTime reports; e.g. 1000 bytes in
    // 2,000,000 and 11000 bytes in 12,000,000 give 2 and 12 ms.
    double timeSmall = timeSmallPing / 1000000.;
    double timeLarge = timeLargePing / 1000000.;
    // Continuing the example: 2 * 10000 / 10 = 2000 bytes per ms, which getBandWidth scales by
    // 1000.
    bandWidth = 2 * (double)(sizeLargePing - sizeSmallPing) / (timeLarge - timeSmall);
    // Intercept at size zero of the line through both (size, time) points: (12*1000 - 2*11000) /
    // (1000 - 11000) = 1 ms.
    pingTime  = (timeLarge * sizeSmallPing - timeSmall * sizeLargePing) / (sizeSmallPing - sizeLargePing);
  }
  
  /**
   *  returns the ping time in milliseconds
   */
  public double getPingTime()
  {
    return pingTime;
  }

  /**
   *  returns the bandwidth in bytes/sec
   */
  public double getBandWidth()
  {
    return bandWidth * 1000;
  }

  public String toString()
  {
    String ret = MessageFormat.format("Ping time: {0,number,0.00} msec; band width: {1,number,0.00} kByte/sec",
                  new Object[]{ new Double( getPingTime() ), new Double( bandWidth ) });  
    return ret;
  }
  
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    // readObject must read the two doubles in this same order.
    out.writeDouble( bandWidth );
    out.writeDouble( pingTime );
  }

  private void readObject( ObjectInputStream in ) throws IOException,
      ClassNotFoundException
  {
    bandWidth = in.readDouble();
    pingTime  = in.readDouble();
  }
}
