/* Stand-in for the back-press dispatcher. */
package androidx.activity;
public class F_2 { public final java.util.List<g> observers=new java.util.ArrayList<>(); }
