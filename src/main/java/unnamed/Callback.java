/*
 * Declares a start hook and a stop hook, both without arguments.
 */
package unnamed;

public interface Callback {

    void onStart();

    void onStop();
}
