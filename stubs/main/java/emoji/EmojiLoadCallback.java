/* Stand-in for the emoji init callback and its font-provider config. */
package emoji;
import androidx.emoji2.text.*;
public class EmojiLoadCallback { public boolean loaded; public Throwable failure;
    public static g createConfig(android.content.Context c){var l=c.getPackageManager().queryIntentContentProviders(new android.content.Intent("androidx.content.action.LOAD_EMOJI_FONT"),0);
        // Takes the first provider as found, where androidx's DefaultEmojiCompatConfig accepts
        // only a provider from a system app.
        return l.isEmpty()?null:new g(new p_2(c,l.get(0).providerInfo.authority));}
    public void onLoaded(){loaded=true;} public void onFailed(Throwable t){failure=t;} }
