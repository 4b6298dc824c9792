/*
 * Registered by the dispatcher as its auth handler: startSync clears that handler under the queue
 * lock and wakes waiters, releasing held-back requests; showError cancels every copy of the
 * request, then passes the error to its listener.
 */
package app.net;

import app.core.io.ServerMessage;
import app.core.io.Sink;
import app.core.io.Writer;

final class FailureHandler implements Sink
{		
	private RequestDispatcher dispatcher;
	private Writer listener;
	private ServerMessage request;

	public FailureHandler(RequestDispatcher dispatcher, ServerMessage request, Writer listener)
	{
		this.listener = listener;
		this.request = request;
		this.dispatcher = dispatcher;
	}


	public final void startSync()
	{
		synchronized (dispatcher.pending)
		{

			RequestDispatcher.clearAuthHandler(dispatcher, null);
			dispatcher.pending.notifyAll();
		}	
	}

	public final void showError(byte a0, String a1)
	{		
		dispatcher.cancelRequests(request, false);

		listener.onError(request, a0, a1);
	}



}
