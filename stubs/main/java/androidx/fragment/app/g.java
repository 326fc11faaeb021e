/* Stand-in for a fragment part that handles a broadcast: counts them. */
package androidx.fragment.app;
public class g { public int handled; public void h(){handled++;} }
