/*
 * Receives the result of a request that the main screen launched.
 */
package result;

public interface ResultCallback { void dispatchResult(Object result); }
