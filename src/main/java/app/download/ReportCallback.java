/*
 * One call per report, with the outcome of sending it.
 */
package app.download;

/** Told whether a report reached the server. */
public interface ReportCallback {
    void onResult(boolean sent);
}
