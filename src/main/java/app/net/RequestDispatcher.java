/*
 * Runs a fixed pool of worker threads over one shared Vector of network requests, which also
 * serves as the monitor for every queue change, pause and wake-up. Callers submit or cancel
 * messages, and dequeue hands out the next request. retryWithAuth re-queues a request and may
 * pause the queue to ask the session for credentials. report or flush then resumes it and wakes
 * all waiters.
 */
package app.net;

import app.core.io.ServerMessage;
import app.core.io.Reporter;
import app.core.io.Session;
import app.core.io.Writer;

import java.util.Enumeration;
import java.util.Vector;

public final class RequestDispatcher implements Reporter
{
	public static boolean enabled = true;

	static RequestDispatcher instance;

	public String sessionTag = "FF";
		
	public static String lastError = "";
			
	private NetworkThread[] workers;
		
	int activeCount = 0;

	/**
	 * Holds NetworkRequest objects and is also the lock and wait set, so notify and notifyAll on
	 * it wake threads waiting for work.
	 */
	Vector pending = new Vector();

	private static Object lock = new Object();
	
	Session connector;

	private FailureHandler authHandler = null;

	public Writer defaultListener;

	public static int noPriority = -1;

	public int poolSize = 2;

	public int timeoutMillis = 15 * 60 * 1000;

	/**
	 * While set, dequeue returns null for every caller; retryWithAuth sets it and report or flush
	 * clears it.
	 */
	private boolean paused = false;

	boolean debug;

	private long lastActivity = 0;

	public static int requestCounter = 0;

	static String authUser;

	static String authPassword;

	static boolean authPending = false;

	static boolean useMemory = false;

	private RequestDispatcher(Session pif, int pool, int pri, boolean debug)
	{
		this.debug = debug;
					
		this.connector = pif;
		workers = new NetworkThread[pool];

		for(int i = 0; i < pool; i++)		
		{				
			NetworkThread w = new NetworkThread(this, i);

			if (pri > 0)
				w.setPriority(pri);

			workers[i] = w;

			w.start();
		}

	}


	/**
	 * Builds the singleton only on the first call; later calls just swap the default listener and,
	 * if given, the base URL. The base URL changes only when its trimmed length exceeds three, so
	 * " ab " keeps the old value.
	 */
	public synchronized static RequestDispatcher init(Writer defaultListener, Session pif, 
	String baseUrl, int pool, int pri, boolean useBatteryMonitoring, 
	boolean trace, boolean disableCache)
	{
		if (instance == null)
			instance = new RequestDispatcher(pif, pool, pri, true);
							
		instance.defaultListener = defaultListener;
				
		String bs;

		if (baseUrl != null && (bs = baseUrl.trim()).length() > 3)
			NetworkRequest.baseUrl = bs;
				
		NetworkRequest.dumpEnabled = trace;
		
		return instance;
	}

	public synchronized static RequestDispatcher getInstance()
	{
		if (instance == null)
			return null;

		return instance;
	}

	public synchronized static void shutdown()
	{
		if (instance == null)
			return;

		RequestDispatcher tmp = instance;

		for(int i = 0; i < tmp.workers.length; i++)
			tmp.workers[i].terminate();

		synchronized (tmp.pending)
		{
			tmp.discardAll();				
			tmp.pending.notifyAll();
		}
	}

	public final void submit(ServerMessage meal, Writer listener)
	{
		lastActivity = System.currentTimeMillis();

		if (meal == null || listener == null)
			throw new IllegalArgumentException
			(
				"Request and ResponseListener must not be null"
			); 

		NetworkRequest req = new NetworkRequest(connector, meal, listener, 50);			
									
		synchronized (pending)
		{
			enqueue(req);
		}
	}


	/**
	 * Matches by reference. With chk false every running and queued copy is cancelled and 0
	 * returned; with chk true running copies are left running and -1 is returned if any exists,
	 * while queued copies are still cancelled.
	 */
	public final int cancelRequests(ServerMessage meal, boolean chk)
	{		
		if (meal == null)
			return 0;
				
		int ret = 0;

		synchronized (pending)
		{			
			for(int i = 0; i < workers.length; i++)
			{
				NetworkThread worker = workers[i];

				NetworkRequest tp;

				if ((tp = worker.currentRequest) != null)
					if (tp.requestData == meal)
					{
						if (!chk)
							tp.cancel(false, true);
						else
							ret = -1;
					}
			}

			if (pending.size() > 0)
			{
				for(Enumeration e = pending.elements(); e.hasMoreElements();)
				{
					NetworkRequest tp = (NetworkRequest)e.nextElement();
						
					if (tp.requestData == meal)							
						tp.cancel(false, true);						
				}
			}

		}
				
		return ret;
	}


	public final void clearPending()
	{
		synchronized (pending)
		{
			pending.removeAllElements();
		}
	}

	final void enqueue(NetworkRequest req)
	{
		synchronized (pending)
		{						
			pending.addElement(req);
			pending.notify();
		}
	}


	/**
	 * Takes the eligible request with the largest nextAttempt; the strict comparison keeps the
	 * earliest on ties, so values 3, 7, 7 select index 1. Returns null when paused or nothing
	 * qualifies, and counts each request handed out as active.
	 */
	final NetworkRequest dequeue()
	{
		NetworkRequest req = null;

		synchronized (pending)
		{		
			if(!paused)
			{
				int hi = Integer.MIN_VALUE;
				int len = pending.size();

				for(int i = 0; i < len; i++)
				{
					NetworkRequest tp = (NetworkRequest)pending.elementAt(i);

					// while an auth handler is installed, requests that need it are held back
					if (authHandler != null && tp.requestData.flagC)
						continue;

					if (tp.nextAttempt > hi)
					{
						hi = tp.nextAttempt;
						req = tp;
					}
				}

				if (req != null)
				{
					pending.removeElement(req);
					++activeCount;
				}
			}
		}

		return req;
	}


	private void discardAll()
	{
		synchronized (pending)
		{
			pending.removeAllElements();
		}
	}


	/**
	 * No Authorization header means none was sent: a stored password lets the retry go at once,
	 * otherwise the queue pauses while the session is asked. A header present means it was
	 * refused, so the session is asked again with the last user. Either way a fresh copy is
	 * re-queued with the same attempt count.
	 */
	final void retryWithAuth(NetworkRequest req)
	{		
		synchronized (pending)
		{
			if(!paused)
			{
				if (req.httpConnection.getHeader("Authorization") == null)
				{
					if (authPassword != null)
					{
						authPending = true;

					}
					else
					{
						paused = true;
						
						connector.requestCredentials(this, null, false);
					}

				}
				else
				{					
					paused = true;
					connector.requestCredentials(this, authUser, true);				
				}				
			}

			enqueue(new NetworkRequest(connector, req.requestData, 
			req.responseHandler, req.attempt));
		}
	}



	/**
	 * Uses the static lock, not the queue; only the first call while none is installed creates and
	 * registers a handler.
	 */
	final void installAuthHandler(ServerMessage meal, Writer listener)
	{
		synchronized(lock)
		{
			if (authHandler == null)
			{
				authHandler = new FailureHandler(this, meal, listener);
				connector.registerSink(authHandler);
			}
		}
	}



	/**
	 * Credentials are stored statically for later retries; notifyAll because several held requests
	 * may now run.
	 */
	public final void report(String username, String password)
	{
		synchronized (pending)
		{
			authUser = username;
			authPassword = password;
			authPending = true;
			paused = false;

			pending.notifyAll();
		}
	}


	public final void flush()
	{
		synchronized (pending)
		{
			paused = false;
			pending.notifyAll();
		}
	}


	public static void setDefaultPriority(int tm)
	{
		NetworkRequest.dumpIntervalMs = tm;
	}


	public final long getIdleTime()
	{
		return System.currentTimeMillis() - lastActivity;
	}


	static FailureHandler clearAuthHandler(RequestDispatcher master, FailureHandler handler)
	{
		master.authHandler = null;
		return null;
	}


}
