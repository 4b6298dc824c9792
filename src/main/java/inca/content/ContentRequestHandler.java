/*
 * Receives content-handler invocations from the JSR-211 registry and passes each request's first
 * argument to a Translator on a separate thread. notifyChange must run first: it stores the
 * Translator and callback and registers this object as listener on the server for the given class
 * name. Each request is then handed to a RequestWorker and finished with OK at once.
 */
package inca.content;

import app.core.io.ContentCallback;
import app.core.io.Notifier;
import app.core.io.Translator;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public class ContentRequestHandler implements RequestListener, Notifier
{
	private ContentHandlerServer server;
	private Translator     listener;
	private ContentCallback   callback;

	
	public void invocationRequestNotify(ContentHandlerServer handler)
	{
		Invocation invoc = handler.getRequest(false);
		
		String[] args = invoc.getArgs(); 
		
		new RequestWorker(this, args).start();
		
		// The request is marked OK as soon as the worker starts, so the result of translate never
		// reaches the invoking side.
		handler.finish(invoc, Invocation.OK);
	}
	
	
	public final void notifyChange(Translator listener, String method, ContentCallback callback)
	{
		this.callback = callback;
		this.listener  = listener;
		
		try
		{
			// If lookup or registration fails, the error is printed and the listener and callback
			// stay stored.
			server = Registry.getServer(method);
			server.setListener(this);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
	}
	
	
	/**
	 * Package-level accessor so RequestWorker can read the Translator that notifyChange set. It is
	 * null before that call.
	 */
	static Translator getListener(ContentRequestHandler owner)
	{
		return owner.listener;
	}
}
