/* Stand-in for the emoji metadata loader. */
package androidx.emoji2.text;
public abstract class i_2 { public abstract void v(k_2 callback); }
