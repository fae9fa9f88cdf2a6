package com.renrilin.queue;

 /**
  * Unit of work run by BackgroundWorkQueue. The queue takes higher priority first, and among equal
  * priorities the earlier enqueue timestamp first.
  */
 public abstract class ABackgroundWork {

        private final String workName;

        private long enqueueTimestamp;

        public ABackgroundWork() {
            this(null);
        }

        public ABackgroundWork(String workName) {
            // A null name falls back to the simple class name.
            this.workName = (workName != null ? workName : this.getClass().getSimpleName());
        }

        public String getWorkName() {
            return this.workName;
        }

        public long getEnqueueTimestamp() {
            return this.enqueueTimestamp;
        }

        public void setEnqueueTimestamp(long enqueueTimestamp) {
            // Set by BackgroundWorkQueue.enqueue. It breaks ties between works of equal priority.
            this.enqueueTimestamp = enqueueTimestamp;
        }

        /**
         * Sub-classes should override this method to have work
         * done in the background.
         */
        public abstract void performWork();

        /**
         * Check whether this work is still valid to be performed.
         * If it isn't it will be simply thrown away.
         */
        public abstract boolean isValid();

        /**
         * Get the priority of this background work.
         * May have a max priority of Integer.MAX_VALUE.
         */
        public abstract int getPriority();

        /**
         * Get the id of this background work. Will be used
         * for naming the background worker thread.
         */
        public abstract String getId();

        /**
         * Returns a nice human readable string with various
         * info about the underlying background work.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.hashCode()).append("[ ");
            buffer.append("workName = ").append(this.getWorkName()).append(", ");
            buffer.append("enqueueTimestamp = ").append(this.getEnqueueTimestamp()).append(", ");
            buffer.append("priority = ").append(this.getPriority()).append("]");
            return buffer.toString();
        }

    }
