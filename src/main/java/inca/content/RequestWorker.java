/*
 * Thread that parses the first invocation argument with ParamParser and gives the result to the
 * handler's Translator. It discards every exception, including one from a missing argument or a
 * Translator not yet set.
 */
package inca.content;

import app.core.io.ParamParser;
import app.core.io.Translator;

final class RequestWorker extends Thread
{
	private final String[] args;
	private final ContentRequestHandler handler;
	
	
	RequestWorker(ContentRequestHandler handler, String[] args)
	{
		this.handler = handler;	
		this.args = args;
	}


	public final void run() 
	{
		try 
		{
			Translator listener = ContentRequestHandler.getListener(handler);
			
			listener.translate(ParamParser.parseParams(args[0]));
		}
		catch (Exception ignored) 
		{
		}
	}
}
