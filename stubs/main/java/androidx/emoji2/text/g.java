/* Stand-in for the emoji config. */
package androidx.emoji2.text;
public class g { public final i_2 b; public g(i_2 b){this.b=b;} }
