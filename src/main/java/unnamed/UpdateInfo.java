package unnamed;

/** The latest version that the site's mobile API reports. */
public final class UpdateInfo {
  public final long versionCode;
  public final String versionName;
  public final String notes;
  public final String apkUrl;

  public UpdateInfo(long versionCode, String versionName, String notes, String apkUrl) {
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.notes = notes;
    this.apkUrl = apkUrl;
  }
}
