/* Stand-in for the emoji loader callback: reports, then stops the executor. */
package androidx.emoji2.text;
import java.util.concurrent.ThreadPoolExecutor;
public class k_2 { final emoji.EmojiLoadCallback cb; final ThreadPoolExecutor e; public k_2(emoji.EmojiLoadCallback cb,ThreadPoolExecutor e){this.cb=cb;this.e=e;}
    public void a(Throwable t){try{if(t==null)cb.onLoaded();else cb.onFailed(t);}finally{e.shutdown();}} }
