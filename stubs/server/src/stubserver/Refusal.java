// Stand-in for the app's application server (test/dev use only).
package stubserver;

/** A call the server declines; the message goes back as the reply's "status" text. */
public class Refusal extends Exception {
    private static final long serialVersionUID = 1L;

    public Refusal(String message) {
        super(message);
    }
}
