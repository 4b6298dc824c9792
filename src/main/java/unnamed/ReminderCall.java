/*
 * Issues a platform request on its own thread after a 300 ms pause, then optionally returns the
 * app to its screen; a failed request shows the stored error message, if one was given.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class ReminderCall extends Thread
{
	private final BaseMidlet m_pMidlet;
	private final byte m_scheme;
	private final String m_number;
	private final boolean m_returnToScreen;
	private final String m_errorMessage;

	ReminderCall(BaseMidlet midlet, byte scheme, String number, boolean returnToScreen, String errorMessage)
	{
		m_pMidlet = midlet;
		m_scheme = scheme;
		m_number = number;
		m_returnToScreen = returnToScreen;
		m_errorMessage = errorMessage;
	}

	public final void run()
	{
		try
		{
			// An interruption is ignored, so the request just goes out sooner.
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
		}

		try
		{
			// scheme 0 dials the number, any other scheme passes it through as a URL
			((MIDlet)m_pMidlet).platformRequest((m_scheme == BaseMidlet.CONNECTION_TYPE_CALL ? "tel:" : "") + m_number);

			// Skipped when the request throws.
			if (m_returnToScreen)
				m_pMidlet.m_pApp.returnToScreen(true);
		}
		catch (Exception e)
		{
			// A null message means a failure shows nothing.
			if (m_errorMessage != null)
				m_pMidlet.m_pApp.showMessage(null, m_errorMessage, (byte)4);
		}
	}
}
