package app.ui.widget.handler;

/**
 * Source that serves the data of loaded route items (the route store hands itself out as its
 * handler through RouteSink.getHandler).
 */
public interface Handler {
}
