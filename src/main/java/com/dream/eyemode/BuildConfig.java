package com.dream.eyemode;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
