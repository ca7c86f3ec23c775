/**
 * A registered state that nothing enters.
 */
public final class TutorialState extends BaseState
{
    public static int stateId = -2;

    public final void init()
    {
        // The id is -2 until init runs.
        stateId = StateManager.stateCount;
    }
}
