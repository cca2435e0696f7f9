/*
 * The Runnable that SpeechRecognitionHelper posts to re-arm listening.
 */
package unnamed;

public final class RestartTask implements Runnable {
    public final int kind;
    public final SpeechRecognitionHelper helper;

    public RestartTask(int kind, SpeechRecognitionHelper helper) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.startListening();
    }
}
