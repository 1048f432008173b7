/*
 * Per-service consumer settings read by the factory when a service starts; setters return this so
 * calls can be chained.
 */
package model;

public class ServiceOptions {

    private int prefetchCount;
    private boolean autoAck;
    /**
     * Read only by startAsync: with autoAck false and this true, the SDK neither acks nor nacks,
     * and the handler must call sendManualAck or sendManualNack with its delivery tag.
     */
    private boolean manualAck;
    private boolean autoDeleteQueue;
    private boolean parallelProcess;
    private int messageTTL;

    /**
     * Only prefetch count and auto-ack are set here; the other flags start false and messageTTL
     * starts at 0, which means no TTL argument.
     */
    public ServiceOptions(int prefetchCount, boolean autoAck) {
        this.prefetchCount = prefetchCount;
        this.autoAck = autoAck;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public ServiceOptions setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
        return this;
    }

    public boolean isAutoDeleteQueue() {
        return autoDeleteQueue;
    }

    public ServiceOptions setAutoDeleteQueue(boolean autoDeleteQueue) {
        this.autoDeleteQueue = autoDeleteQueue;
        return this;
    }

    public boolean isParallelProcess() {
        return parallelProcess;
    }

    public ServiceOptions setParallelProcess(boolean parallelProcess) {
        this.parallelProcess = parallelProcess;
        return this;
    }

    public int getMessageTTL() {
        return messageTTL;
    }

    public ServiceOptions setMessageTTL(int messageTTL) {
        this.messageTTL = messageTTL;
        return this;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public ServiceOptions setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
        return this;
    }

    public boolean isManualAck() {
        return manualAck;
    }

    public ServiceOptions setManualAck(boolean manualAck) {
        this.manualAck = manualAck;
        return this;
    }
}
