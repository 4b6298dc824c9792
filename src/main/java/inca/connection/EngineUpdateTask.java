package inca.connection;

/// Posts a back update from the engine thread to the widget toolkit.
final class EngineUpdateTask implements Runnable
{
	int state;
	private PositionEngine engine;

	/// Create the task for one engine instance.
	EngineUpdateTask(PositionEngine engine)
	{
		this.engine = engine;
	}

	/// Dispatch the queued back update to the engine's listener.
	public final void run()
	{
		// Only state 1 does anything. A failing listener is printed so the error never reaches the
		// toolkit queue.
		switch (state)
		{
			case 1:
				try
				{
					PositionEngine.getListener(engine).onBack();
				}

				catch (Throwable t)
				{
					t.printStackTrace();
				}
				break;
		}
	}
}
