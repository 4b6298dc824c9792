package app.net;

import app.core.io.Message2;
import app.core.io.Sink;
import app.core.io.Writer;

final class FailureHandler implements Sink
{		
	private RequestDispatcher dispatcher;
	private Writer listener;
	private Message2 request;

	public FailureHandler(RequestDispatcher dispatcher, Message2 request, Writer listener)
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
