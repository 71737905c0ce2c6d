/*
 * Declares the two initialization states, INITING and INIT_FINISH, package-private.
 */
package cn.ixnorex.hhc;

public class InitEvent {
    enum State {
        INITING,
        INIT_FINISH
    }
}
