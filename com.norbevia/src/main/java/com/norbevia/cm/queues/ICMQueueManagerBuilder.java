/*
 * Contract that CMQueueManager uses to obtain its queue map, its workflow map and, when the
 * configuration changes, the queues whose names are not yet present.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.server.CMException;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public interface ICMQueueManagerBuilder {

    public Map<String, ICMQueue> buildQueues() throws CMException;
    
    public Map<String, LinkedHashSet<String>> buildWorkFlows() throws CMException;
    
    public Map<String, ICMQueue> buildNewQueues(Set<String> presentQueueNames) throws CMException;
}
