/*
 * Defines a one-method callback contract, onSoftReset, for implementers to provide.
 */
package net.ixralia.lifecycle.helper;

public interface ISoftResetHandler {
    /**
     * Takes no arguments and returns nothing, so implementations work through their own state.
     */
    public void onSoftReset();
}
