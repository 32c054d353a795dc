/*
 * Bundles a data array, settings and two callbacks, replacing each null argument with a default,
 * so no field is ever null.
 */
package app.push;

public class ResourceOptions {

  /**
   * Shared no-op callbacks used whenever none is given; every instance without its own callbacks
   * uses these same two lambdas.
   */
  private static ResultCallback defaultResultCallback = (data) -> {};

  private static DataCallback defaultDataCallback = (data) -> {};

  public final byte[] data;

  public final ResourceSettings settings;

  public final DataCallback dataCallback;

  public final ResultCallback resultCallback;


  /**
   * Empty data with every other value at its default.
   */
  public ResourceOptions() {
    this(new byte[]{});
  }

  public ResourceOptions(byte[] data) {
    this(data, new ResourceSettings(), defaultDataCallback, defaultResultCallback);
  }

  /**
   * The data array is stored by reference, not copied; a null becomes a new empty array.
   */
  public ResourceOptions(byte[] data, ResourceSettings aemSettings, DataCallback btDataCallback, ResultCallback btResultCallback) {
    if (data != null) {
      this.data = data;
    } else {
      this.data = new byte[]{};
    }

    if (aemSettings != null) {
      this.settings = aemSettings;
    } else {
      this.settings = new ResourceSettings();
    }

    if (btDataCallback != null) {
      this.dataCallback = btDataCallback;
    } else {
      this.dataCallback = defaultDataCallback;
    }

    if (btResultCallback != null) {
      this.resultCallback = btResultCallback;
    } else {
      this.resultCallback = defaultResultCallback;
    }
  }

  public static class ResourceSettings {

    /**
     * Final, so a settings object cannot change after construction.
     */
    public final boolean verbose;

    public ResourceSettings() {
      this(false);
    }


    public ResourceSettings(boolean verbose) {
      this.verbose = verbose;
    }
  }


  public interface DataCallback {

    void onData(byte[] data);
  }


  public interface ResultCallback {

    void onResult(byte[] data);
  }

}
