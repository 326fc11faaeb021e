/*
 * Handles quality slider changes. It clamps the value to at least 10, shows it as a percentage,
 * stores it in MiroirService's shared quality and saves it under quality.
 */
package app.capture;

import android.widget.SeekBar;

import com.miroir.MainActivity;
import com.miroir.MiroirService;

/** Capture-quality slider: shows the value (never below 10), passes it to the
 *  service and saves it. */
public final class QualitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public QualitySeekBarListener(MainActivity activity) { this.activity = activity; }
    /**
     * Example: a position of 4 shows 10% and saves 10, but the slider itself stays at 4.
     */
    @Override public final void onProgressChanged(SeekBar s, int quality, boolean user) { quality=Math.max(10,quality); activity.qualityLabel.setText(quality+"%"); MiroirService.quality.set(quality); activity.settings.putInt("quality",quality); }
    @Override public final void onStartTrackingTouch(SeekBar s) {}
    @Override public final void onStopTrackingTouch(SeekBar s) {}
}
