package com.vmware.stellar.plugin;

import com.vmware.stellar.common.Message;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

//Plugin is an interface like class that all other plugins will derive from
//within Stellar.
public abstract class Plugin {
    protected EventBus moEventBus;
    private HashSet<String> mhsPublishTopics;

    public Plugin() {
        this.mhsPublishTopics = new HashSet<>();
        // Every plugin shares the default EventBus, so a post reaches all registered subscribers.
        this.moEventBus = EventBus.getDefault();
    }

    //These methods have no existing base class implementation, but must be implemented
    //by derived classes.
    public abstract void register() throws Exception;
    public abstract void unregister() throws Exception;
    public abstract void cleanup() throws Exception;

    public final void setPublishTopics(HashSet<String> topics) {
        this.mhsPublishTopics = topics;
    }

    protected final void postMessage(Message message) {
        // Messages lacking a producer or topic are dropped silently.
        if(message != null && message.getProducer() != null && message.getTopic() != null) {
            // Only the topic is matched here, while Daemon consumers match "producer.topic". A
            // null set publishes nothing.
            if(mhsPublishTopics != null && mhsPublishTopics.contains(message.getTopic())) {
                moEventBus.post(message);
            }
        }
    }
}
