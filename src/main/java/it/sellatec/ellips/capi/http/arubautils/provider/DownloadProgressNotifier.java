/*
 * Callback that receives a size and the count reached so far during a download.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

public interface DownloadProgressNotifier {

	void notify(long size, long currentSize);
}
