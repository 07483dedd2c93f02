/*
 * Stand-in for the dispatcher's (Pogo) metric notification base: builds and broadcasts JMX
 * attribute change notifications for a metric.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.NotificationBroadcasterSupport;

public class MetricNotificationSupport extends NotificationBroadcasterSupport
{
	private final AtomicLong sequence = new AtomicLong();

	protected AttributeChangeNotification createNotification(String metric, Comparable<?> oldValue, Comparable<?> newValue)
	{
		Object type = (newValue != null) ? newValue : oldValue;
		String typeName = (type != null) ? type.getClass().getName() : Object.class.getName();
		return new AttributeChangeNotification(this, sequence.incrementAndGet(), System.currentTimeMillis(),
				metric + " changed", metric, typeName, oldValue, newValue);
	}
}
