/*
 * Builds small dispatch objects, each from a target and an int code, runs each one once, and
 * asserts the effect that the code picks on that target. The steps share two lists, fonts and
 * order, so the asserted contents also check the order of the calls. The SerialTaskQueue step
 * depends on order already holding 0 from the earlier TaskRunnable.
 */
package app.miroir.task;

import static org.junit.Assert.*;

import android.content.*;
import android.view.*;
import androidx.core.content.res.ResourcesCompat;
import app.capture.*;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import emoji.EmojiLoadCallback;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import support.*;
import widget.*;

/** Each library piece, run through its caller. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test public void libraryPieces() {
        Context c = RuntimeEnvironment.getApplication(); List<Object> fonts = new ArrayList<>();
        ResourcesCompat.FontCallback f = new ResourcesCompat.FontCallback() {
            @Override public void onFontRetrieved(android.graphics.Typeface t) { fonts.add(t); }
            @Override public void onFontRetrievalFailed(int reason) { fonts.add(reason); } };
        // The first call reports a retrieved typeface and the second a failure reason of -3, so
        // fonts must hold them in that order.
        new TaskRunnable(f, android.graphics.Typeface.SERIF, 0).run(); new HttpServerStarter(-3, 0, f).run();
        assertEquals(List.of(android.graphics.Typeface.SERIF, -3), fonts);
        SideSheetBehavior s = new SideSheetBehavior(); View v = new View(c); s.p = new java.lang.ref.WeakReference<>(v);
        // On the same behavior, code 5 hides the weakly held view and code 3 shows it again.
        new HttpServerStarter(5, 1, s).run(); assertEquals(View.GONE, v.getVisibility());
        new HttpServerStarter(3, 1, s).run(); assertEquals(View.VISIBLE, v.getVisibility());
        MaterialButton b = new MaterialButton(c); new HttpServerStarter(24, 9, b).run(); assertEquals(24, b.iconSize);
        List<Integer> order = new ArrayList<>(); b.I = new ViewGroup.LayoutParams(4, 2);
        // Code 9 runs the given Runnable, which puts 0 first in order, and the button's layout
        // width must end at 4, from the params set above.
        new TaskRunnable(b, (Runnable) () -> order.add(0), 9).run(); assertEquals(4, b.getLayoutParams().width); assertEquals(Integer.MIN_VALUE, b.F);
        RegistryOwner o = new RegistryOwner(); o.state = 2; androidx.activity.F_2 d = new androidx.activity.F_2();
        new TaskRunnable(o, d, 4).run(); assertSame(o.registry.observers.get(0), d.observers.get(0));
        ArrayDeque<Runnable> pool = new ArrayDeque<>(); SerialTaskQueue q = new SerialTaskQueue(pool::add);
        // Two tasks given to the queue leave only one entry in the pool. The loop below drains the
        // pool until it is empty, so tasks that are posted again later also run, and order must
        // end as 0, 1, 2.
        q.execute(() -> order.add(1)); q.execute(() -> order.add(2)); assertEquals(1, pool.size());
        while (!pool.isEmpty()) pool.poll().run();
        assertEquals(List.of(0, 1, 2), order);
        androidx.fragment.app.g g = new androidx.fragment.app.g(); new ActionReceiver(1, g).onReceive(c, new Intent()); assertEquals(1, g.handled);
        PopupListWindow w = new PopupListWindow(); w.dropDownList = new DropDownList(c); w.dropDownList.setListSelectionHidden(true);
        new SettingsSelectionListener(2, w).onItemSelected(null, null, 0, 0); assertFalse(w.dropDownList.selectionHidden);
        EmojiLoadCallback e = new EmojiLoadCallback(); ThreadPoolExecutor x = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The runnable must both record a failure on the callback and shut the executor down.
        new BackgroundTaskRunnable(new ContextHolder(c), e, x, 2).run(); assertNotNull(e.failure); assertTrue(x.isShutdown());
    }
}
