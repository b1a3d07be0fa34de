/*
 * Abstract TextureView subclass that also implements md; it declares abstract operations for
 * volume, seeking by position, listener registration, the video path, and size, position and
 * duration queries, and gives subclasses two shared helpers in fields a and b.
 */
package com.google.android.gms.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.TextureView;

@bit
@TargetApi(14)
public abstract class ll
  extends TextureView
  implements md
{
  protected final ls a = new ls();
  protected final mc b;
  
  public ll(Context context)
  {
    super(context);
    // b receives this view itself, so it is built before any subclass constructor body runs.
    this.b = new mc(context, this);
  }
  
  public abstract String a();
  
  public abstract void a(float leftVolume, float rightVolume);
  
  public abstract void a(int position);
  
  public abstract void a(lk listener);
  
  public abstract void b();
  
  public abstract void c();
  
  public abstract void d();
  
  @Override
  public abstract void e();
  
  public abstract int getCurrentPosition();
  
  public abstract int getDuration();
  
  public abstract int getVideoHeight();
  
  public abstract int getVideoWidth();
  
  public abstract void setVideoPath(String path);
}
