package com.eltevan.wa.stickers;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
