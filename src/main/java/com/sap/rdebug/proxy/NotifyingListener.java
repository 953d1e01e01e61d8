package com.sap.rdebug.proxy;

/**
 * This listener is used to fulfil a waiting activity.
 * 
 */
public class NotifyingListener implements IQueueListener {

  private Object lock;

  /**
   * Constructor.
   * @param pLock
   */
  public NotifyingListener(Object pLock) {
    this.lock = pLock;
  }

  /**
   * {@inheritDoc}
   */
  public void added(Object anObject) {
    // notifyAll wakes every waiter on the shared lock; each must recheck its own condition.
    synchronized (this.lock) {
      this.lock.notifyAll();
    }
  }

}
