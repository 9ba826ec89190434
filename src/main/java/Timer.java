/** The player's timed bonus: state 0 while none runs. */
public final class Timer {
    private static int state;

    public static final int getState() {
        return state;
    }

    /**
     * Back to 0, the state while no bonus runs.
     */
    public static final void reset() {
        state = 0;
    }
}
