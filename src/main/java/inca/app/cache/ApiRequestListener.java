package inca.app.cache;

import app.core.io.ServerMessage;
import app.core.io.Writer;
import app.ui.layout.ScreenStack;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import inca.app.PolarisApp;

// Forwards request callbacks to the wrapped writer and handles the retry dialog:
// command 1 shuts the app down, 2 submits the request again, 3 does nothing.
// Receiving data resets the failure count and clears the screen stack.
final class ApiRequestListener implements Writer, CommandListener
{
    private PolarisApp app;
    private ServerMessage request;

    // Writer that receives the forwarded callbacks
    private Writer delegate;

    /**
     * Shared by all instances and read by ApiCallbacks to pick the dialog.
     */
    public static int retryCount = 0;

    public ApiRequestListener(PolarisApp app, ServerMessage request, Writer delegate)
    {
        this.app = null;
        this.request = null;
        this.delegate = null;
        this.app = app;
        this.request = request;
        this.delegate = delegate;
    }

    @Override
    public final void onCommand(CommandEvent event)
    {
        // Any other code, including 3, does nothing here.
        switch (event.getCommand().getId())
        {
            case 1:
                this.app.shutdown(false);
                break;

            case 2:
                // Resubmits with this listener as the writer, so received data resets the count
                // again.
                PolarisApp.getDispatcher().submit(request, this);
                break;
        }
    }

    @Override
    public final void onComplete(ServerMessage message) { this.delegate.onComplete(message); }

    @Override
    public final void onError(ServerMessage message, byte code, String text) { this.delegate.onError(message, code, text); }

    @Override
    public final void onAck(ServerMessage message, boolean done) { this.delegate.onAck(message, done); }

    @Override
    public final boolean onResponse(ServerMessage message, byte code, byte[] data)
    {
        // Reset before forwarding, so the next failure shows the retry dialog again.
        retryCount = 0;
        ScreenStack.clearStack();
        return this.delegate.onResponse(message, code, data);
    }
}
