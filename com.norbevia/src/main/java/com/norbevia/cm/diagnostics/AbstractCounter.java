/*
 * Wraps a counter for use from many threads in two ways. makeGlobal returns a SynchronizedCounter
 * that sends each increment, under one lock, to a master at index 0 and to any slaves created for
 * readers. makeThreadLocal returns a ThreadLocalCounter that gives each thread its own instance
 * while its enable count is above zero, and a no-op Dummy otherwise. Slave runs every call while
 * holding the wrapped counter's own monitor, so its owner can read or reset it while increments
 * arrive.
 */
package com.norbevia.cm.diagnostics;

/**
 * Abstract counter class
 */
public abstract class AbstractCounter implements Counter {

    /**
     * Synchronized counter
     */
    protected static class SynchronizedCounter implements Counter {
        /**
         * The constructor's counter becomes the master at slaves[0]. It can never be removed, and
         * getState, getType and newInstance read from it.
         */
        protected SynchronizedCounter(Counter target) {
            slaves = new Counter[] {new Slave(target)};
        }

        public Counter createSlave() {
            // The slave wraps a new instance from the master, not its current state, so it only
            // sees increments made after it joins the array.
            Counter result = new Slave(newInstance());

            // Copy-on-write: a longer array replaces the old one under the same lock that
            // increment iterates under.
            synchronized (this) {
                Counter[] tmp = new Counter[slaves.length + 1];
                System.arraycopy(slaves, 0, tmp, 0, slaves.length);
                tmp[slaves.length] = result;
                slaves = tmp;
            }

            return result;
        }

        public void removeSlave(Counter c) {
            synchronized (this) {
                if (slaves.length == 1)
                    throw new IllegalArgumentException();

                int pos;
                // The search starts at 1, so the master is never removed. Counters match by
                // identity, so c must be the exact object from createSlave; anything else throws
                // IllegalArgumentException.
                for (pos = 1; pos < slaves.length && slaves[pos] != c; pos++) ;
                if (pos == slaves.length)
                    throw new IllegalArgumentException();

                Counter[] tmp = new Counter[slaves.length - 1];
                // Example: with length 4 and pos 2, elements 0-1 are copied, then element 3 goes
                // to index 2; if pos is the last index, the second copy is skipped.
                System.arraycopy(slaves, 0, tmp, 0, pos);
                if (pos < tmp.length)
                    System.arraycopy(slaves, pos + 1, tmp, pos, tmp.length - pos);
                slaves = tmp;
            }
        }


        public Counter getState() {
            Counter master;
            synchronized (this) {
                master = slaves[0];
            }

            return master.getState();
        }

        public Class<? extends Counter> getType() {
            Counter master;
            synchronized (this) {
                master = slaves[0];
            }

            return master.getType();
        }

        /**
         * Each delta reaches every slave, master included, while the lock is held, so the array
         * cannot change in the middle of a fan-out.
         */
        public void increment(long delta, Object data) {
            synchronized (this) {
                for (Counter c : slaves) {
                    c.increment(delta, data);
                }
            }
        }

        public void increment(long delta) {
            synchronized (this) {
                for (Counter c : slaves) {
                    c.increment(delta);
                }
            }
        }

        public Counter newInstance() {
            synchronized (this) {
                return slaves[0].newInstance();
            }
        }

        /**
         * Resetting is done on individual Slave objects, as returned by createSlave.
         */
        public void reset() {
            throw new UnsupportedOperationException();
        }

        public void update(Counter state) {
            throw new UnsupportedOperationException();
        }

        protected Counter[] slaves;


        protected static class Slave implements Counter {
            public Slave(Counter target) {
                this.target = target;
            }

            public Counter getState() {
                synchronized (target) {
                    return target.getState();
                }
            }

            public void increment(long delta, Object data) {
                synchronized (target) {
                    target.increment(delta, data);
                }
            }

            public void increment(long delta) {
                synchronized (target) {
                    target.increment(delta);
                }
            }

            public void reset() {
                synchronized (target) {
                    target.reset();
                }
            }

            public void update(Counter state) {
                synchronized (target) {
                    target.update(state);
                }
            }

            public Counter newInstance() {
                synchronized (target) {
                    return target.newInstance();
                }
            }

            public Class<? extends Counter> getType() {
                return target.getClass();
            }

            private Counter target;
        }
    }

    /**
     * Thread local counter
     */
    protected static class ThreadLocalCounter implements Counter {
        public ThreadLocalCounter(Counter target) {
            target_ = target;

            threadLocal = new ThreadLocal<Counter>() {
                public Counter initialValue() {

                    // initialValue runs on a thread's first get and after remove. With a zero
                    // enable count the thread gets a Dummy that discards increments; otherwise it
                    // gets its own new instance of the target.
                    if (refCount == 0)
                        return new Dummy();

                    return target_.newInstance();
                }
            };
        }

        /**
         * Enables are counted, and disabling never takes the count below zero.
         */
        public synchronized void enable(boolean enable) {
            if (enable)
                refCount++;
            else {
                if (refCount == 0)
                    return;
                refCount--;
            }
        }

        public Counter getState() {
            Counter result = threadLocal.get();

            // A thread holding only a Dummy reports the wrapped target, which this class never
            // increments.
            if (result instanceof Dummy)
                result = target_;
            return result;
        }

        public void increment(long delta, Object data) {
            threadLocal.get().increment(delta, data);
        }

        public void increment(long delta) {
            threadLocal.get().increment(delta);
        }

        public Counter newInstance() {
            return target_.newInstance();
        }

        public void reset() {
            Counter c = threadLocal.get();

            c.reset();

            // The thread's slot is dropped when its kind no longer fits the count: a real counter
            // at zero, or a Dummy above zero. The next get then creates the matching kind.
            if (refCount == 0) {
                if (!(c instanceof Dummy))
                    threadLocal.remove();
            } else {
                if (c instanceof Dummy)
                    threadLocal.remove();
            }
        }

        public void update(Counter state) {
            threadLocal.get().update(state);
        }

        public Class<? extends Counter> getType() {
            return target_.getClass();
        }

        private ThreadLocal<Counter> threadLocal;
        private Counter target_;
        private int refCount;

        private static class Dummy implements Counter {
            public Counter getState() {
                return this;
            }

            public Class<? extends Counter> getType() {
                return this.getClass();
            }

            public void increment(long delta, Object data) {
            }

            public void increment(long delta) {
            }

            public Counter newInstance() {
                return null;
            }

            public void reset() {
            }

            public void update(Counter state) {
            }
        }
    }

    /**
     * Make this global counter
     *
     * @return new synchronized counter
     */
    public Counter makeGlobal() {
        return new SynchronizedCounter(this);
    }

    /**
     * Make this thread local counter
     *
     * @return new thread local counter
     */
    public Counter makeThreadLocal() {
        // The new wrapper starts with a count of zero, so increments are discarded until
        // enable(true).
        return new ThreadLocalCounter(this);
    }

    /**
     * Returns actual type of counter
     *
     * @return actual type of counter
     */
    public Class<? extends Counter> getType() {
        return this.getClass();
    }
}
