package unnamed;

/**
 * Background runner for {@link CountingStream}.
 */
final class EngineThread extends Thread {
    private final CountingStream engine;

    /**
     * Stores the instance to process.
     *
     * @param engine instance passed to {@link CountingStream#process}
     */
    EngineThread(CountingStream engine) {
        this.engine = engine;
    }

    /**
     * Runs {@link CountingStream#process} on this thread.
     */
    public final void run() {
       // The work runs here so the calling thread does not wait for it.
       CountingStream.process(this.engine);
    }
}
