/*
 * Simulates a busy backend JVM by starting 150 daemon threads and then looping forever on the
 * calling thread. Each thread fills its own set with 200 names, descends through a fixed
 * five-method call chain and repeatedly concatenates set entries, pausing about 100 ms per round.
 */
package com.sap.rdebug.proxy.test;

import java.util.HashSet;
import java.util.Set;

/**
 * The Backend Simulator
 */
public class BackendSimulator
{
  public static void main(String[] args)
  {
    System.out.println("Backend started");

    for(int i=0; i<150; i++)
    {
      Thread t = new MyThread("Thread_" + i);
      t.start();
    }

    Thread mainThread = new MyThreadMain("Main");
    // run() is called directly rather than start(), so the endless loop runs on the JVM's main
    // thread and blocks main here.
    mainThread.run();

    System.out.println("Backend stopped");
  }

  private static class MyThread extends Thread
  {
    private Set<String> list = new HashSet<String>();
    public String s = null;

    private MyThread(String name)
    {
      super(name);

      // Daemon threads do not keep the JVM alive, so only the blocked main thread holds the
      // process open.
      setDaemon(true);

      for(int i=0; i<200; i++)  {
        list.add(getName() + "_" + i);
      }
    }

    public void run()
    {
      method1();
    }

    private void method1() {
      method2();
    }
    private void method2() {
      method3();
    }
    private void method3() {
      method4();
    }
    private void method4() {
      method5();
    }
    private void method5()
    {
      String[] arr;

      while(true)
      {
        // HashSet iteration order is not insertion order, so which names land at each index is
        // unspecified; indices up to 5 need at least six entries, and the set holds 200.
        arr = list.toArray(new String[0]);
        String s1 = arr[0];
        String s2 = arr[1];
        String s3 = arr[3];
        String s4 = arr[4];
        String s5 = arr[5];

        String s6 = s1 + s2 + s3 + s4 + s5;
        s = s6;

        synchronized(list)
        {
          try {
            // wait requires owning the set's monitor, hence the synchronized block; nothing in
            // this class notifies, so this acts as a pause of up to 100 ms.
            list.wait(100);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  private static class MyThreadMain extends Thread
  {
    private Set<String> list = new HashSet<String>();
    public String s = null;

    private MyThreadMain(String name)
    {
      super(name);

      setDaemon(true);

      for(int i=0; i<200; i++)  {
        list.add(getName() + "_" + i);
      }
    }

    public void run()
    {
      method1();
    }

    private void method1() {
      method2();
    }
    private void method2() {
      method3();
    }
    private void method3() {
      method4();
    }
    private void method4() {
      method5();
    }
    private void method5()
    {
      String[] arr;

      while(true)
      {
        arr = list.toArray(new String[0]);
        String s1 = arr[0];
        String s2 = arr[1];
        String s3 = arr[3];
        String s4 = arr[4];
        String s5 = arr[5];

        String s6 = s1 + s2 + s3 + s4 + s5;
        s = s6;

        synchronized(list)
        {
          try {
            list.wait(100);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
