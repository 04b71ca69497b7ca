package android.databinding;

/**
 * The part of the data binding compiler's per-app mapper that the library reads: the app's
 * minimum SDK (the manifest's minSdkVersion).
 */
class DataBinderMapper {
  static final int TARGET_MIN_SDK = 16;
}
