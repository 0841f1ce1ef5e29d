package com.meltavex.nexdef.livestreamer.util;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Fixed length circular buffer implementation.
 * <p/>
 * Thread Safe
 */
public class RingBuffer implements ReadWriteLock {
    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(RingBuffer.class);

    /**
     * Capacity
     */
    private int capacity = -1;

    /**
     * Head
     */
    private Element head = null;

    /**
     * Absolute Index Lookup
     */
    private Element[] absoluteIndexLookup = null;

    /**
     * Lock
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * State Change Condition
     */
    private final Condition stateChange = this.lock.writeLock().newCondition();

    /**
     * Constructor
     *
     * @param capacity Capacity of this buffer
     */
    public RingBuffer(final int capacity) {
        // Capacity of at least 2 is required because initializeBuffer dereferences the last
        // element it creates, and with capacity 1 there is none.
        if (capacity < 2) {
            throw new IllegalArgumentException("capacity must be >= 2");
        }

        // set capacity
        this.capacity = capacity;

        // initialize buffer
        this.head = this.initializeBuffer();
    }

    /**
     * Exposes the buffer's own fair lock so callers can hold it across several calls; every method
     * reacquires it reentrantly.
     */
    public Lock writeLock() {
        return this.lock.writeLock();
    }

    public Lock readLock() {
        return this.lock.readLock();
    }

    /**
     * Gets the capacity of this buffer
     *
     * @return the capacity
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * Returns true if this queue is full; false otherwise.
     *
     * @return true if this queue is full; false otherwise.
     */
    public boolean isFull() {
        this.readLock().lock();
        try {
            // Values always form one contiguous run starting at head, with nulls after it, so the
            // run is full exactly when both head and the slot before it hold values.
            if (this.head.value == null || this.head.previous.value == null) {
                return false;
            }

            return true;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * Returns true if this queue is empty; false otherwise.
     *
     * @return true if this queue is empty; false otherwise.
     */
    public boolean isEmpty() {
        this.readLock().lock();
        try {
            return this.head.value == null;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * The number of elements currently in this buffer.
     *
     * @return the number of elements
     */
    public int getSize() {
        this.readLock().lock();
        try {
            // if full - we know it
            if (this.isFull()) {
                return this.capacity;
            }

            // iterate through head elements until null value
            int rval = 0;
            // Stops at the first null; contiguity means that null marks the end of the run.
            for (Element e = this.head; e.value != null; e = e.next) {
                rval++;
            }

            return rval;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * Insert an element after the last element of the circular buffer,
     * waiting at most the specified timeout for a free spot.
     *
     * @param value The value to insert
     * @param msecs The timeout in milliseconds
     * @return true if the value was inserted; false on timeout
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean offer(final Object value, final long msecs) throws InterruptedException {
        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }

        // set start time
        final long time = System.currentTimeMillis();

        // attempt to lock, waiting msecs to timeout
        if (this.writeLock().tryLock(msecs, TimeUnit.MILLISECONDS)) {
            try {
                // wait on the not-full condition until there is a spot to
                // put the insert
                while (this.isFull()) {
                    // Deducts the time already spent, including the wait for the lock, so the
                    // total wait stays within msecs; a remaining time of zero or less makes await
                    // return false at once.
                    final long waitTime = msecs - (System.currentTimeMillis() - time);
                    // One condition serves both not-full and not-empty waiters, and signalAll
                    // wakes both kinds, so the loop must recheck isFull after each wake-up.
                    if (!this.stateChange.await(waitTime, TimeUnit.MILLISECONDS)) {
                        return false;
                    }
                }

                // put the value
                this.putInternal(value);

                // return successful
                return true;
            } finally {
                this.writeLock().unlock();
            }
        }

        // unable to lock
        return false;
    }

    /**
     * Insert an element after the last element of the circular buffer.  It
     * will wait indefinitely until a spot is available
     *
     * @param value The value to insert
     */
    public void put(final Object value) {
        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }

        this.writeLock().lock();
        try {
            // wait on the not-full condition until there is a spot to put
            // the insert
            while (this.isFull()) {
                // Put never throws InterruptedException; it keeps waiting through interrupts until
                // a slot frees up.
                this.stateChange.awaitUninterruptibly(); // wait for not-full-condition
            }

            // put the value
            this.putInternal(value);
        } finally {
            this.writeLock().unlock();
        }
    }

    /**
     * Put internal - does not honor thread safety
     *
     * @param value the value to insert
     */
    private void putInternal(final Object value) {
        // Only the empty-to-non-empty transition signals, since takers wait only while the buffer
        // is empty.
        if (this.head.value == null) {
            this.head.value = value;
            this.stateChange.signalAll(); // release not-empty-condition
        } else {
            // head.value!=null
            Element element = this.head.next;
            // Walks to the first empty slot after the run; callers check isFull first, so a null
            // is found before the walk wraps back to head.
            while (!(element == this.head || element.value == null)) {
                element = element.next;
            }

            // set value
            element.value = value;
        }
    }

    /**
     * Pull the head element from the circular buffer, waiting at most the
     * specified timeout for an element to become available.
     *
     * @param msecs The timeout in milliseconds
     * @return the head element, or null on timeout
     * @throws InterruptedException if interrupted while waiting
     */
    public Object poll(final long msecs) throws InterruptedException {
        // set start time
        final long time = System.currentTimeMillis();

        // attempt to lock, waiting msecs to timeout
        if (this.writeLock().tryLock(msecs, TimeUnit.MILLISECONDS)) {
            try {
                while (this.isEmpty()) {
                    final long waitTime = msecs - (System.currentTimeMillis() - time);
                    if (!this.stateChange.await(waitTime, TimeUnit.MILLISECONDS)) {
                        return null;
                    }
                }

                // take from internal
                return this.takeInternal();
            } finally {
                this.writeLock().unlock();
            }
        }

        // unable to lock
        return null;
    }

    /**
     * Pull an element from circular buffer.
     *
     * @return returns the first element in the buffer
     */
    public Object take() {
        this.writeLock().lock();
        try {
            while (this.isEmpty()) {
                this.stateChange.awaitUninterruptibly(); // wait for not-empty-condition
            }

            // return internal
            return this.takeInternal();
        } finally {
            this.writeLock().unlock();
        }
    }

    /**
     * Take internal takes from the buffer - does not honor thread safety.
     *
     * @return the value that was at the head
     */
    private Object takeInternal() {
        // Advancing head turns the vacated slot into the new head.previous, so the values stay
        // contiguous.
        final Object rval = this.head.value;
        this.head.value = null;
        this.head = this.head.next;
        this.stateChange.signalAll(); // release not-full-condition

        // return
        return rval;
    }

    /**
     * Creates a snapshot of the internals of the RingBuffer.  Results are stored
     * in a n-sized array where n is the size of the buffer at the time that this
     * method is called.
     *
     * @return the snapshot of the RingBuffer
     */
    public Object[] snapshot() {
        this.readLock().lock();
        try {
            // create the rval with the results
            final int size = this.getSize();
            final Object[] rval = new Object[size];
            if (rval.length == 0) {
                return rval;
            }
            // The array doubles as scratch space: each slot first holds an Element and is then
            // overwritten with its value. With size 3, slots 0 and 1 are converted in the loop and
            // slot 2 after it.
            rval[0] = this.head;

            // iterate through items
            for (int index = 1; index < size; index++) {
                rval[index] = ((Element) rval[index - 1]).next;
                rval[index - 1] = ((Element) rval[index - 1]).value;
            }

            // replace value of last index (since the loop won't reach it)
            rval[size - 1] = ((Element) rval[size - 1]).value;

            // return
            return rval;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * Resets the internals of the ringbuffer, returning the contents as an array.
     *
     * @return the former contents, starting at the head
     */
    public Object[] reset() {
        this.writeLock().lock();
        try {
            // Unlike snapshot, the result always has capacity entries, with nulls after the stored
            // values; head is not moved.
            final Object[] values = new Object[this.getCapacity()];

            // iterate over all elements starting from head
            Element element = this.head;
            for (int index = 0; index < this.getCapacity(); index++) {

                // store value (NOTE: could be null; that's ok)
                values[index] = element.value;

                // null the value
                element.value = null;

                // get the next element
                element = element.next;
            }

            // signal not-full
            this.stateChange.signalAll();

            // return rval
            return values;
        } finally {
            this.writeLock().unlock();
        }
    }

    /**
     * Return the entry at the offset given from the head
     *
     * @param offset the offset from the head
     * @return the entry at this offset or null if this entry doesn't exist
     */
    public Object get(final int offset) {
        this.readLock().lock();
        try {
            // Returns null for an empty slot; offsets must lie in 0 through capacity - 1.
            return this.absoluteIndexLookup[this.getAbsoluteIndex(offset)].value;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * Set the value at the offset given from the head
     *
     * @param offset the offset from the head
     * @param value the value to set
     * @return true if the element was set, false otherwise.  The rules:
     *         <ul type="bullet">
     *         <li>Setting the value the element already has always succeeds.
     *         <li>A non-null value can always replace a non-null value, and null can always
     *         replace null.
     *         <li>A null value can replace a non-null value at the element before head, or
     *         where the next element is null.
     *         <li>A non-null value can replace null at the head, or where the previous
     *         element is non-null.
     *         <li>Everything else is invalid.
     *         </ul>
     */
    public boolean set(final int offset, final Object value) {
        this.writeLock().lock();
        try {
            // get the physical location of this element
            final Element target = this.absoluteIndexLookup[this.getAbsoluteIndex(offset)];

            // check if these are the same - short circuit
            if (target.value == value) {
                return true;
            }

            // check to set target to null
            if (value == null && target.value != null) {
                // A value at head.previous means the buffer was full; clearing it shortens the run
                // from its end, so not-full waiters are woken.
                if (target == this.head.previous) {
                    // set null
                    target.value = null;
                    LOG.info("set(" + offset + ", " + value + ") - releasing not-full-condition");
                    this.stateChange.signalAll(); // release not-full-condition
                    return true;
                } else if (target.next.value == null) {
                    // set null
                    target.value = null;

                    // Clearing the head at this point leaves the buffer empty.
                    if (target == this.head) {
                        LOG.info("set(" + offset + ", " + value + ") - filled up buffer");
                    }

                    // return successful
                    return true;
                } else {
                    LOG.info("Exiting - set(" + offset + ", " + value
                            + ") - false - cannot insert null value between non-null values");
                }
            } else if (!(value == null || target.value != null)) {
                // handle this case - inserting from null to non-null - special cases
                // include head and outside the scope of the head least-recent to most-recent
                // scope
                if (target == this.head) {
                    // insert into the head always valid
                    target.value = value;
                    // Head was empty, so the buffer was empty; not-empty waiters are woken.
                    LOG.info("set(" + offset + ", " + value + ") - releasing not-empty-condition");
                    this.stateChange.signalAll(); // release not-empty-condition
                    return true;
                } else if (target.previous.value != null) {
                    target.value = value;

                    // Filling head.previous makes the run cover every slot.
                    if (target == this.head.previous) {
                        LOG.info("set(" + offset + ", " + value + ") - buffer is full");
                    }

                    return true;
                } else {
                    LOG.info("Exiting - set(" + offset + ", " + value
                            + ") - false - cannot insert non-null value after null");
                }
            } else {
                // replacing a non-null value, or null with null, is always valid
                target.value = value;
                return true;
            }

            return false;
        } finally {
            this.writeLock().unlock();
        }
    }

    /**
     * Creates the circularly linked elements and the absolute index lookup.
     *
     * @return the first element, which becomes the head
     */
    private Element initializeBuffer() {
        // initialize start
        this.absoluteIndexLookup = new Element[this.capacity];
        final Element first = new Element();
        // Each element's absoluteIndex equals its position in absoluteIndexLookup;
        // getAbsoluteIndex depends on this.
        first.absoluteIndex = 0;
        this.absoluteIndexLookup[0] = first;

        // iterate through adding other entries
        Element last = first;
        Element current = null;
        for (int i = 1; i < this.capacity; i++) {
            current = new Element();
            current.absoluteIndex = i;
            this.absoluteIndexLookup[i] = current;

            // initialize current to previous and previous to current
            // and last to current
            current.previous = last;
            last.next = current;
            last = current;
        }

        // rotate
        current.next = first;
        first.previous = current;

        // return start
        return first;
    }

    /**
     * Gets the absolute index from the offset provided
     *
     * @param offset the offset from the head
     * @return the absolute index
     */
    private int getAbsoluteIndex(final int offset) {
        // Valid offsets are 0 through capacity - 1.
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be > 0");
        }

        if (offset >= this.capacity) {
            throw new IllegalArgumentException("offset must be <= capacity");
        }

        // Reentrant read acquisition; callers already hold either the read or the write lock.
        this.readLock().lock();
        try {
            // Elements never move; only head does. With capacity 4, head at absolute index 3 and
            // offset 2, the slot is (3 + 2) % 4 = 1.
            return (this.head.absoluteIndex + offset) % this.capacity;
        } finally {
            this.readLock().unlock();
        }
    }

    /**
     * Element
     */
    private class Element {
        /**
         * Absolute Index
         */
        private int absoluteIndex = -1;

        /**
         * Previous
         */
        private RingBuffer.Element previous = null;

        /**
         * Next
         */
        private RingBuffer.Element next = null;

        /**
         * Value
         */
        private Object value = null;
    }
}
