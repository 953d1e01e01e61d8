package com.sap.rdebug.proxy;

/**
 * Circular buffer where equal read and write pointers mean empty, so the store grows as soon as an
 * insert makes them meet.
 */
public abstract class AbstractQueue  {
  
    protected final static String NL = System.getProperty("line.separator");

	// Store data
	private Object[] queueArray = null;

	// Pointer to the next available object
	private int nextObject = 0;

	// Pointer to the first free place in the queue
	private int nextFreePlace = 0;

	// Initial elements in array
	private int initialCapacity = 0;

	// Used by wait()/notify() to ensure that waiting consumers are 
	// notified for new data
	private Object blockingLock = new Object();
    
    private IQueueListener listener = null;
    
	protected AbstractQueue(int initialCapacity) {
	    // Only zero is rejected here; a negative capacity fails when the array is created.
	    if(initialCapacity == 0) 
	        throw new IllegalArgumentException();
        
		this.queueArray= new Object[initialCapacity];
		this.initialCapacity= initialCapacity;
	}

	/**
	 * Returns null when empty, so a stored null looks the same as an empty queue.
	 */
	protected synchronized Object removeNonBlocking() {
		Object ret = null;

		if(this.nextObject != this.nextFreePlace) {
			ret = queueArray[this.nextObject]; 
			this.queueArray[this.nextObject]= null;

			// Move pointer 
			this.nextObject= increasePointer(this.nextObject);
		} else {
		    // Queue is empty
			ret = null;
		}

		return ret;
	}

	protected Object removeBlocking() throws InterruptedException {
		Object o= null;

		// Wait until an object is available
		while((o = removeNonBlocking()) == null) {
			// Waits without holding the queue monitor, so producers can still enter putToQueue
			// meanwhile. An object put since removeNonBlocking() has already notified, so the
			// pointers, which putToQueue sets before it takes blockingLock, are checked once more.
			synchronized(this.blockingLock) {
				if(this.nextObject == this.nextFreePlace)
					this.blockingLock.wait();
			}
		}

		return o;
	}

	protected synchronized void putToQueue(Object anObject) {
		this.queueArray[this.nextFreePlace] = anObject;
        
		this.nextFreePlace = increasePointer(this.nextFreePlace);

		// Check if pointer to next free place points to next element after all free places
		// were occupied
		if(this.nextFreePlace == this.nextObject) {
			// Resize array
			resizeStore();
		}

		// notify wakes at most one waiting consumer per added object.
		synchronized(this.blockingLock) {
			this.blockingLock.notify();
        }
        // The listener runs while this queue's monitor is still held.
        if (listener != null) {
            listener.added( anObject );
        }
	}
    
    protected synchronized void registerListener(IQueueListener listener) {
        this.listener = listener;
    }
    
    protected synchronized void unregisterCurrentListener() {
        this.listener = null;
    }
    

	/**
	 * Grows by initialCapacity each time. Example: length 4 with both pointers at 2 keeps slots
	 * 0-1, moves slots 2-3 to 6-7, and sets nextObject to 6.
	 */
	private void resizeStore() {
		int oldSize = this.queueArray.length;
		int newSize = oldSize + this.initialCapacity;

        Object[] newStore = new Object[newSize];

		// Copy store
		System.arraycopy(this.queueArray, 0, newStore, 0, this.nextFreePlace);
		System.arraycopy(this.queueArray, this.nextObject, newStore, newSize - (oldSize - this.nextObject), oldSize - this.nextObject);
		
		// Adjust next object position
		this.nextObject = newSize - (oldSize - this.nextObject);

		// Replace store
		this.queueArray = newStore;
	}

	private int increasePointer(int pointer) {
		if(pointer == this.queueArray.length - 1) {
			return 0;
		} else
			return pointer + 1;
	}

	protected synchronized boolean isEmpty() {
		return this.nextFreePlace == this.nextObject;
	}

	/**
	 * Example with array length 8, nextObject 6 and nextFreePlace 2: (8 - 6) + 2 = 4 elements.
	 */
	protected synchronized int getSize() {
		if(this.nextFreePlace >= this.nextObject) {
			return this.nextFreePlace - this.nextObject;
		} else
			return (this.queueArray.length - this.nextObject) + this.nextFreePlace;
	}

	public synchronized String toString() {
		StringBuffer ret = new StringBuffer();

		ret.append("NextObject pointer = " + this.nextObject);
		ret.append(" : NextFreePlace pointer = " + this.nextFreePlace);
		ret.append(" : Queue array size = " + this.queueArray.length);
		ret.append(" : Queue size = " + getSize());		
		ret.append(NL);
		ret.append("Queue array: ");

		for(int i= 0; i < this.queueArray.length; i++) {
			ret.append("[");
			Object o = this.queueArray[i];
			if(o != null)
				ret.append(o.toString());
			else
				ret.append("null");
			ret.append("]");
		}

		return ret.toString();
	}
}
