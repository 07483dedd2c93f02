package com.norbevia.perfMonitor.jmx;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;

import java.util.concurrent.LinkedBlockingQueue;

import javax.management.AttributeChangeNotification;

/**
 * 
 * MBeanNotificationQueue is a temporary queue for saving pogo
 * attribute change notifications.  Incoming notifications are enqueued
 * and their corresponding notifications are send by a separate thread
 * that pulls from the queue.
 * 
 */
public class MBeanNotificationQueue extends MetricNotificationSupport   {

    /**
     * Creating the singleton starts the sender thread when the class is loaded.
     */
    private static MBeanNotificationQueue theQueue = new MBeanNotificationQueue();

    /**
     * thread is set by its field initializer before this constructor body runs, so it is non-null
     * here.
     */
    private MBeanNotificationQueue()
    {
        thread.setDaemon(true);
        thread.start();
    }

    public static MBeanNotificationQueue getMBeanNotificationQueue()
    {
        return theQueue;
    }

    /**
     * The queue is unbounded, so put() does not block on capacity and producers are not slowed by
     * notification sending.
     */
    private LinkedBlockingQueue<MBeanNotificationObject> queue = new LinkedBlockingQueue<MBeanNotificationObject>();
    private MBeanNotificationThread thread = new MBeanNotificationThread();
    /**
     * Add an item to the queue.
     * @param o - element to add.
     */
    public void add(MBeanNotificationObject o)
    {
        try
        {
            queue.put(o);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored and the item is dropped.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for an item in the queue and sends a pogo notification to anyone listening.
     * 
     */
    private void send()
    {
        try
        {
            // Blocks until an item is available.
            MBeanNotificationObject o=queue.take();
            AttributeChangeNotification attributeChangeNotification = 
                createNotification(o.getMetric(),
                        o.getOldValue(),
                        o.getNewValue());
            sendNotification(attributeChangeNotification);
        }
        catch (InterruptedException ex)
        {
            // The interrupt flag is restored. The run loop keeps going while bRun is true.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns if the queue is empty.  Useful for signaling shutdown.
     * @return true if the queue is empty.
     */
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }

    /*
     * Inner class that continuously loops with each iteration remove an element from the
     * front of the queue and sending it as a pogo notification.
     */
    private class MBeanNotificationThread extends Thread
    {
        private volatile boolean bRun=false;

        public MBeanNotificationThread()
        {
            bRun=true;
        }

        public void run()
        {
            // Runs until terminate() clears bRun. The interrupt there wakes a blocked take().
            while(bRun)
            {
                send();
            }
        }
        public void terminate()
        {
            bRun=false;
            this.interrupt();
        }
    }
}
