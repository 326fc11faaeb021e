/*
 * Creates daemon threads named CaptureStart or DisplayRebuild by mode, so they do not hold up JVM
 * shutdown.
 */
package app.capture;

/** Thread factory for the daemon threads {@code CaptureStart} (mode 0) and
 *  {@code DisplayRebuild} (other modes). */
public final class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public final int mode;
    public NamedThreadFactory(int n) { mode = n; }
    /**
     * Each call makes a new thread, and every thread from one factory gets the same name.
     */
    @Override public final Thread newThread(Runnable r) { switch (mode) { case 0: { Thread th=new Thread(r,"CaptureStart"); th.setDaemon(true); return th; } default: { Thread th=new Thread(r,"DisplayRebuild"); th.setDaemon(true); return th; } } }
}
