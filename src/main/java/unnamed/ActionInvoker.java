/*
 * Binds a target to a fixed index so that each fire() call passes that index to the target's
 * dispatch.
 */
package unnamed;

public final class ActionInvoker
{
    private int  index;
    private final ActionTarget target;

    public ActionInvoker(ActionTarget target, int  index)
    {
	super();
        this.target = target;
        this.index = index;
    }

    public final void fire()
    {
        this.target.dispatch(this.index);
    }
}
