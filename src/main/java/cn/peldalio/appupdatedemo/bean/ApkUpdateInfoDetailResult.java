/*
 * Holds a newer release's details from the check reply's data object: its numeric version, its
 * display name and the URL of its APK. The field names match the reply's JSON keys.
 */
package cn.peldalio.appupdatedemo.bean;

/**
 * 新版本信息
 */
public class ApkUpdateInfoDetailResult {
    private long version;
    private String versionName;
    private String sourceUrl;

    public long getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    public String toString() {
        return "ApkUpdateInfoDetailResult{version=" + version + ", versionName='" + versionName + "', sourceUrl='" + sourceUrl + "'}";
    }
}
