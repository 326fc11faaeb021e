/*
 * Handles each new ImageReader image: it closes the previously held image, keeps the newest one in
 * the service with the listener's fixed size, and calls pushFrame.
 */
package app.capture;

import android.media.Image;
import android.media.ImageReader;

import com.miroir.MiroirService;

/** Keeps the newest image from the ImageReader, with its size, and passes it
 *  on to the service. */
public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    public final MiroirService service;
    public final int width;
    public final int height;
    public ImageAvailableListener(MiroirService service, int w, int h)
    { this.service = service; width = w; height = h; }
    @Override public final void onImageAvailable(ImageReader r) { int w=width, h=height;
        // Images arriving while not capturing or paused are left unacquired in the reader.
        if(!service.capturing||service.paused.get())return;
        // At most one image is held at a time; closing it first frees a reader buffer before
        // acquireLatestImage.
        if(service.latestImage!=null){try{service.latestImage.close();}catch(Exception e){} service.latestImage=null;}
        // With no clients, the cached lastFrame is cleared. Either error path returns without
        // pushing a frame.
        try{Image img=r.acquireLatestImage(); if(img==null)return; service.latestImage=img; service.imageWidth=w; service.imageHeight=h; if(service.clients.isEmpty())MiroirService.lastFrame.set(null);}
        catch(IllegalStateException e){Logger.getInstance().info("ImageReader closed during frame",1); return;}
        catch(Exception e){Logger.getInstance().error(2,3,"Frame acquire error: "+e.getMessage(),e); return;}
        service.pushFrame(); }
}
