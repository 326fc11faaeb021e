/*
 * Applies an audio spinner choice, using the position as an index into values. The picked number
 * goes into the activity field, MiroirService's shared value and the settings. Each mode does this
 * for one of sample rate, channels or encoding.
 */
package app.capture;

import android.view.View;
import android.widget.AdapterView;

import com.miroir.MainActivity;
import com.miroir.MiroirService;

/** Audio spinners: sample rate (mode 0), channel count (mode 1) or encoding
 *  (other modes); applies the picked value to the service and saves it. */
public final class AudioSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    /**
     * Must run parallel to the spinner entries, so entry i maps to values[i]; a position past the
     * end throws.
     */
    public final int[] values;
    public final int mode;
    public AudioSelectionListener(MainActivity activity, int[] audio, int n) { mode = n; this.activity = activity; values = audio; }
    /**
     * Example: in mode 0 with values {44100, 48000}, choosing position 1 stores 48000 under
     * audio_sample_rate.
     */
    @Override public final void onItemSelected(AdapterView<?> p, View vi, int pos, long id) { switch (mode) { case 0: { int val=values[pos]; activity.audioSampleRate=val; MiroirService.audioSampleRate.set(val); activity.settings.putInt("audio_sample_rate",activity.audioSampleRate); break; } case 1: { int val=values[pos]; activity.audioChannels=val; MiroirService.audioChannels.set(val); activity.settings.putInt("audio_channels",activity.audioChannels); break; } default: { int val=values[pos]; activity.audioEncoding=val; MiroirService.audioEncoding.set(val); activity.settings.putInt("audio_encoding",activity.audioEncoding); break; } } }
    /**
     * Losing the selection keeps the last applied value in every mode.
     */
    @Override public final void onNothingSelected(AdapterView<?> p) { switch (mode) { case 0: break; case 1: break; default: break; } }
    private final void onNoSampleRateSelected(AdapterView<?> p) {}
    private final void onNoChannelsSelected(AdapterView<?> p) {}
    private final void onNoEncodingSelected(AdapterView<?> p) {}
}
