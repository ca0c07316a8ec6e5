/*
 * Plain mutable record of one animation's playback: a clip rectangle, two timers, a frame count,
 * run, pause, loop, done and cancel flags, and the current frame image; looping starts true.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Image;

/**
 * Animation playback state.
 *
 */
public final class AnimationState {
    public Rect clip;
    public Timer timer;
    public Timer repaintTimer;
    public int frameCount;
    public boolean running;
    public boolean paused;
    public boolean looping = true;
    public boolean done;
    public boolean cancelled = false;
    public Image frame = null;
}
