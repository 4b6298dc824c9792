/*
 * Relays received string events to target and, on finishing, reports message and target to the
 * error listener with code 50.
 */
package unnamed;

final class RequestTask implements ResultListener {

	ResponseListener target;
	Record message;

	public final void onEvent( Record response, byte type,
							   String string )
	{
		target.onStringReceived( response, type, string );
	}

	public final void onFinished()
	{
		ErrorMapper.get().getErrorListener().report( message,
				target, 50 );
	}
}
