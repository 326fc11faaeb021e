/* Stand-in for the font-provider loader: reads the font on executor k. */
package androidx.emoji2.text;
public class p_2 extends i_2 { public final Object i=new Object(); public java.util.concurrent.Executor k; final android.content.Context c; final String a;
    public p_2(android.content.Context c,String authority){this.c=c;a=authority;}
    public void v(k_2 cb){synchronized(i){k.execute(()->{try(java.io.InputStream in=c.getContentResolver().openInputStream(android.net.Uri.parse("content://"+a))){
        cb.a(in.read()<0?new java.io.EOFException("Empty emoji font"):null);}catch(Throwable t){cb.a(t);}});}} }
