/*
 * Runs one service step chosen by mode. The frame step clears frameScheduled before pushFrame. The
 * audio step interrupts the audio thread and releases AudioRecord, then calls onAudioStopped. The
 * first-frame step pushes, then reattaches the reader surface when nothing is held, cached or
 * paused. The release step closes latestImage.
 */
package app.capture;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;

import com.miroir.MiroirService;

/** Service tasks: deliver the pending frame (mode 0), stop audio capture
 *  (mode 1), deliver and then ask the display for a fresh frame (mode 2), or
 *  release the held image (other modes). */
public final class CaptureTaskRunnable implements Runnable {
    public final MiroirService service;
    public final int mode;
    public CaptureTaskRunnable(MiroirService service, int n) { mode = n; this.service = service; }
    @Override public final void run() { switch (mode) { case 0: service.frameScheduled=false; service.pushFrame(); break; case 1:
        { // Stop the audio thread
            // Both fields are nulled even when stop or release throws, so onAudioStopped always
            // runs.
            if(service.audioThread!=null){service.audioThread.interrupt(); service.audioThread=null;}
            // Stop audio
            if(service.audioRecord!=null){try{service.audioRecord.stop(); service.audioRecord.release();}catch(Exception e){} service.audioRecord=null;}
            service.onAudioStopped();
            break; }
        case 2:
        { service.pushFrame();
            // Nothing held or cached: re-attach the reader's surface so the
            // display produces a new frame.
            if(service.latestImage==null&&MiroirService.lastFrame.get()==null&&!service.paused.get()){
                VirtualDisplay vd=service.virtualDisplay; ImageReader ir=service.imageReader;
                if(vd!=null&&ir!=null){
                    // Detaching and reattaching the same surface makes the display render again; a
                    // failure only logs a warning.
                    try{vd.setSurface(null); vd.setSurface(ir.getSurface());}
                    catch(Exception e){Logger.getInstance().warn("Couldn't request a first frame: "+e.getMessage(),2);}
                }
            }
            break; }
        default: if(service.latestImage!=null){try{service.latestImage.close();}catch(Exception e){} service.latestImage=null;} break; } }
}
