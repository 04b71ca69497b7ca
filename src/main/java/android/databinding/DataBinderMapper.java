/*
 * One int constant. As a static final literal it is inlined wherever it is read, so changing it
 * means recompiling those readers.
 */
package android.databinding;

/**
 * Stand-in for the data binding compiler's generated per-app mapper: the one part the library
 * reads, the app's minimum SDK (the manifest's minSdkVersion).
 */
class DataBinderMapper {
  static final int TARGET_MIN_SDK = 16;
}
