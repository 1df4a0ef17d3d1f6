/*
 * Queues event-bus messages whose producer.topic key is in the consume set. On each drain it runs
 * execute(Message) for the queued messages, then the no-argument execute. The constructor
 * registers the instance with the bus from Plugin, so messages can arrive before setConsumeTopics
 * is called; until then none are queued.
 */
package com.vmware.stellar.plugin;

import com.vmware.stellar.common.Message;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class Daemon extends Plugin {
    private int miQueueSize = 0;
    private ConcurrentLinkedDeque<Message> mqMessageQueue;
    private HashSet<String> mhsConsumeTopics;

    public Daemon(Log logger) {
        this.moEventBus.register(this);
        this.mqMessageQueue = new ConcurrentLinkedDeque<>();
    }

    public abstract boolean onStart() throws Exception;
    public abstract void onStop() throws Exception;

    public abstract void deflate() throws Exception;

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void subscribe(Message message) {
        // The key joins producer and topic, e.g. producer "cpu" and topic "load" match the entry
        // "cpu.load".
        if(mhsConsumeTopics != null && mhsConsumeTopics.contains(message.getProducer() + "." + message.getTopic())) {
            // A queue that already holds 5000 or more messages is emptied before the new one is
            // added.
            if (mqMessageQueue.size() >= 5000)
            {
                mqMessageQueue.clear();
            }
            mqMessageQueue.add(message);
        }
        message = null;
    }

    public boolean isPluginOverloaded() {
        // True whenever any message is still queued.
        return mqMessageQueue.size() > 0;
    }

    public final void setConsumeTopics(HashSet<String> topics) {
        this.mhsConsumeTopics = topics;
    }

    public final HashSet<String> getConsumeTopics() {
        return this.mhsConsumeTopics;
    }

    public final void drain() throws Exception {
        // The count is fixed before polling and capped at 5000, so messages that arrive during the
        // loop wait for a later drain.
        miQueueSize = mqMessageQueue.size() > 5000 ? 5000 : mqMessageQueue.size();

        while (miQueueSize > 0) {
            Message m = mqMessageQueue.poll();
            if (m == null) {
                break;
            }
            execute(m);
            m = null;
            miQueueSize --;
        }

        execute();
    }

    public int getQueueSize() {
        return mqMessageQueue.size();
    }

    protected abstract void execute() throws Exception;
    /**
     * Subclasses that consume topics must override this; the default throws on the first drained
     * message.
     */
    protected void execute(Message message) throws Exception {
        throw new Exception("This method has no implementation, should be overridden in derived class");
    }
}
