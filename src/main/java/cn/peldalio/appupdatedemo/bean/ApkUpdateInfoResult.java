/*
 * Wraps a check reply: a status code and the newer release's details. The tests treat a nonzero
 * code, or code 0 without data, as a failed check.
 */
package cn.peldalio.appupdatedemo.bean;

/**
 * 检查更新的返回结果
 */
public class ApkUpdateInfoResult {
    private int code;
    private ApkUpdateInfoDetailResult data;

    public int getCode() {
        return code;
    }

    public ApkUpdateInfoDetailResult getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApkUpdateInfoResult{code=" + code + ", data=" + data + '}';
    }
}
