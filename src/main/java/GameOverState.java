/**
 * Entered when the exit question is accepted: saves the app state and ends the MIDlet.
 */
public final class GameOverState extends BaseState
{
    public static int stateId = -2;

    public final void init()
    {
        stateId = StateManager.stateCount;
    }

    public final void update()
    {
        // Saved first, because back() ends the loop and the MIDlet.
        AppUtil.saveState();
        AppUtil.back();
    }

    public final int getStateId()
    {
        return stateId;
    }
}
