/*
 * Collects StatusReport messages into one pending batch and submits batches to the request
 * dispatcher through a single shared instance. add merges an incoming report of type 3 into the
 * pending one while the combined record count stays within AppSettings.searchAuditQueueSize.
 * Otherwise it sends the pending batch and lets the new report take its place. A batch that
 * reaches the limit is sent at once, and all server callbacks are ignored.
 */
package inca.app.flow;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.net.RequestDispatcher;
import inca.app.addressbook.AppSettings;
import inca.app.message.StatusReport;

public final class MessageBatcher
        implements Writer {
    private static MessageBatcher instance;
    /**
     * Null when nothing is waiting; otherwise it is the batch that later reports are merged into.
     */
    private StatusReport pendingBatch = null;


    public final void onComplete(ServerMessage message) {
    }


    public final void onError(ServerMessage message, byte action, String errorText) {
    }


    public final void onAck(ServerMessage message, boolean success) {
    }


    public final boolean onResponse(ServerMessage message, byte mediaType, byte[] data) {
        return false;
    }


    private MessageBatcher() {
    }


    /**
     * Creates the instance lazily; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized MessageBatcher getInstance() {
        if (instance == null) {
            instance = new MessageBatcher();
        }

        return instance;
    }


    public final void add(StatusReport message) {
        if (this.pendingBatch != null) {
            StatusReport target = this.pendingBatch;
            StatusReport source = message;
            boolean isTheSame = false;
            int sourceSize = target.records.size();
            int targetSize = source.records.size();
            // merge into the pending batch when the type allows it and the queue limit is kept
            if ((source.messageType == 3) && (targetSize + sourceSize <= AppSettings.searchAuditQueueSize)) {
                for (int i = 0; i < targetSize; i++) {
                    target.records.addElement(source.records.elementAt(i));
                }
                isTheSame = true;
            }
            if (!isTheSame) {
                send(this.pendingBatch);
                this.pendingBatch = message;
            }
        } else {
            this.pendingBatch = message;
        }

        // Also applies to a fresh report that meets the limit on its own, so it is sent without
        // waiting.
        if (this.pendingBatch.records.size() >= AppSettings.searchAuditQueueSize) {
            send(this.pendingBatch);
            this.pendingBatch = null;
        }
    }


    private void send(StatusReport message) {
        RequestDispatcher.getInstance().submit(message, this);
    }
}
