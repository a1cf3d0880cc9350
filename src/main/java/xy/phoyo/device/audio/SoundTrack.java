/*
 * Names a playback track and keeps package-visible state for it: interruption and rotation flags
 * that start false, the last sound, and a runner thread.
 */
package xy.phoyo.device.audio;

public class SoundTrack {
  public static final SoundTrack DEFAULT = new SoundTrack("DEFAULT");
  
  String name;
  boolean requestingIntrerruption;
  boolean rotating;
  Sound lastSoundData;
  Thread clipRunner;
  
  public SoundTrack(String name) {
    this.requestingIntrerruption = false;
    this.rotating = false;
    this.name = name;
  }
  
  @Override
  public String toString() {
    return new StringBuilder().append("SoundTrack [name=").append(name).append("]").toString();
  }
}
