/*
 * How the server checks a client: not at all, by a PIN in the query, or by HTTP Basic auth.
 */
package app.capture;

public enum AuthMode { NONE, PIN, BASIC }
