/* Stand-in for a font request callback: keeps the typeface or failure reason. */
package app.miroir.task;
import android.graphics.Typeface;
public class TypefaceCallback { public Typeface typeface; public int failure;
    public void onTypefaceLoaded(Typeface t){typeface=t;} public void onTypefaceFailed(int r){failure=r;} }
