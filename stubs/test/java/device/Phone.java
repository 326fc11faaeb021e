/* Stand-in for the phone's screen and playback audio: a virtual display posting ~10 frames/s of a bar moving over a changing colour; a 440 Hz tone. */
package device;

import android.content.Intent;
import android.hardware.display.*;
import android.media.*;
import android.media.projection.*;
import android.os.RemoteException;
import android.view.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
  static final Set<Screen> LIVE = ConcurrentHashMap.newKeySet();

  @Implements(MediaProjectionManager.class)
  public static class Grant {
    @Implementation protected MediaProjection getMediaProjection(int code, Intent data) {
      return code != -1 || data == null ? null : new MediaProjection(RuntimeEnvironment.getApplication(), new IMediaProjection.Default() {
        IMediaProjectionCallback cb;
        public void start(IMediaProjectionCallback c) { cb = c; }
        // Stopping releases every live virtual display, not just those made from this projection,
        // and then calls onStop.
        public void stop() throws RemoteException { LIVE.forEach(Screen::release); cb.onStop(); }
        public boolean canProjectAudio() { return true; }
      });
    }
  }

  @Implements(VirtualDisplay.class)
  public static class Screen {
    Surface s;
    final Timer t = new Timer(true);

    @Implementation protected void __constructor__(DisplayManagerGlobal g, Display d, IVirtualDisplayCallback k, Surface s) {
      LIVE.add(this);
      setSurface(s);
      // Frames come from a daemon Timer every 100 ms, not from the display's real content, and
      // release cancels the timer.
      t.schedule(new TimerTask() { public void run() { draw(); } }, 100, 100);
    }

    // Posting a reader's surface fires its listener on its handler; Frame makes pixels.
    synchronized void draw() { if (s != null) try { s.unlockCanvasAndPost(s.lockCanvas(null)); } catch (RuntimeException e) {} }
    @Implementation protected synchronized void setSurface(Surface n) { s = n; draw(); }
    /**
     * Resizing is ignored here, whereas a real VirtualDisplay changes its size and density.
     */
    @Implementation protected void resize(int w, int h, int d) {}
    @Implementation protected synchronized void release() { s = null; t.cancel(); LIVE.remove(this); }
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject Image i;
    Image.Plane[] p;

    @Implementation protected Image.Plane[] getPlanes() {
      if (p != null) return p;
      int w = i.getWidth(), n = (int) i.getTimestamp(), r[] = new int[w];
      Arrays.fill(r, n * 0x1F0F0700 | 255);
      for (int x = 0; x < w / 8; x++) r[(n * 16 + x) % w] = -1;
      ByteBuffer b = ByteBuffer.allocateDirect(w * i.getHeight() * 4);
      for (IntBuffer ib = b.asIntBuffer(); ib.hasRemaining(); ) ib.put(r);
      return p = new Image.Plane[] {new Image.Plane() {
        public int getPixelStride() { return 4; }
        public int getRowStride() { return 4 * w; }
        public ByteBuffer getBuffer() { return b; }
      }};
    }
  }

  // Robolectric's close() left the reader valid: acquireLatestImage() threw for a frame queued before it.
  @Implements(ImageReader.class)
  public static class Reader extends ShadowImageReader {
    @RealObject ImageReader r;
    @Implementation protected void close() { super.close(); ReflectionHelpers.setField(r, "mIsReaderValid", false); }
  }

  // Playback capture builds a plain record; its builder's shadow makes its samples.
  @Implements(AudioRecord.Builder.class)
  public static class Audio implements ShadowAudioRecord.AudioRecordSource {
    @RealObject AudioRecord.Builder b;
    AudioFormat f;
    long n;

    @Implementation protected AudioRecord buildAudioPlaybackCaptureRecord() {
      f = ReflectionHelpers.getField(b, "mFormat");
      ReflectionHelpers.setField(b, "mAudioPlaybackCaptureConfiguration", null);
      ShadowAudioRecord.setSourceProvider(r -> this);
      return b.build();
    }

    public synchronized int readInDirectBuffer(ByteBuffer b, int size, boolean block) {
      b.order(ByteOrder.LITTLE_ENDIAN);
      int e = f.getEncoding(), c = f.getChannelCount(), fs = f.getFrameSizeInBytes(), k = Math.min(b.remaining(), size) / fs;
      for (int i = 0; i < k * c; i++) {
        // Samples are a fixed 440 Hz sine at half scale rather than the device's playback, and
        // every channel of a frame gets the same value.
        double v = Math.sin(2 * Math.PI * 440 * (n + i / c) / f.getSampleRate()) / 2;
        if (e == AudioFormat.ENCODING_PCM_FLOAT) b.putFloat((float) v);
        else if (e == AudioFormat.ENCODING_PCM_8BIT) b.put((byte) (128 + v * 127));
        else b.putShort((short) (v * 32767));
      }
      n += k;
      if (block) try { Thread.sleep(k * 1000L / f.getSampleRate()); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
      return k * fs;
    }
  }
}
