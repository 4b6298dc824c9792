/*
 * Playback control contract: play a frame buffer, pause, mute, set volume and query activity.
 */
package app.audio;

public interface AudioControl
  {
  void stop();
  boolean play(int[] buffer, int frames);
  void setPaused(boolean paused);
  void setMuted(boolean muted);
  boolean isActive();
  void setVolume(int position);
  }
