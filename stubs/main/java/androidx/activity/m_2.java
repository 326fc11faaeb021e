/* Stand-in for a static of the activity library. */
package androidx.activity;
public class m_2 { public static int x; }
