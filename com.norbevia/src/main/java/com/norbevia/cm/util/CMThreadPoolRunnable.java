/*
 * Declares a task with a key, a stop method and an exception accessor.
 */
package com.norbevia.cm.util;

public interface CMThreadPoolRunnable {

   public Object getKey();

   public void stop();

   public void run();

   public Exception getException();
}
