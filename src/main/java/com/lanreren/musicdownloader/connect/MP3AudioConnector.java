package com.lanreren.musicdownloader.connect;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanreren.musicdownloader.song_android_util.classes.BooleanFlag;

import java.util.Calendar;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Tries several remote conversion services in a fixed order and reports the first MP3 download URL
 * obtained.
 */
public class MP3AudioConnector extends AudioConnector {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36";

    /**
     * Runs on a new thread because every method blocks on network I/O and method6 can wait up to a
     * minute.
     */
    public static void tryConnectAudio(final Context context, final String videoId, final OnConnectionCompleteListener listener) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                // Each method returns null right after calling onConnectionSuccess, or the
                // exception it failed with; the next method runs only after a failure, so success
                // is reported at most once here.
                if (method1(videoId, listener) == null){
                    return;
                }
                if (method2(videoId, listener) == null){
                    return;
                }
                if (method3(videoId, listener) == null){
                    return;
                }
                if (method4(videoId, listener) == null){
                    return;
                }
                if (method5(videoId, listener) == null){
                    return;
                }
                if (method6(context, videoId, listener) == null){
                    return;
                }
                // Reached only when all six methods have failed.
                listener.onConnectionError(new Exception("could_not_get_the_download_url"));
            }
        };
        thread.start();
    }

    /**
     * Loads a conversion page in an off-screen WebView, clicks the element with id "mp3" when the
     * page finishes, and takes the URL of the download that starts. Calling this on the main
     * thread would stall it for the full time-out, because the posted setup could not run until
     * the wait ends.
     */
    private static Exception method6(final Context context, final String videoId, final OnConnectionCompleteListener listener) {
        long startTime = Calendar.getInstance().getTimeInMillis();
        // 60000 ms, so the wait below lasts at most 60 s.
        long timeOut = 60000;
        final BooleanFlag isTimeOut = new BooleanFlag(false);

        final BooleanFlag isSuccess = new BooleanFlag(false);
        final Exception[] lastException = {null};
        final WebView[] webView = new WebView[1];

        // The WebView is created and driven on the main thread; any exception during setup is
        // stored in lastException, which ends the wait early.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    webView[0] = new WebView(context);
                    webView[0].setWillNotDraw(true);
                    webView[0].getSettings().setUserAgentString(USER_AGENT);
                    webView[0].getSettings().setJavaScriptEnabled(true);
                    webView[0].getSettings().setDefaultTextEncodingName("utf-8");
                    webView[0].getSettings().setDomStorageEnabled(true);

                    webView[0].setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Log.e("MP3", "loaded");
                            executeJavascript(view, "document.getElementById(\"mp3\").click();");
                        }
                    });
                    webView[0].setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                            // After a time-out has been declared, a late download is ignored so
                            // success is not reported once this method has already returned a
                            // failure. The check and the time-out below hold the same lock, so
                            // only one of them wins.
                            synchronized (isTimeOut) {
                                if (!isTimeOut.getValue()) {
                                    isSuccess.setValue(true);
                                    listener.onConnectionSuccess(url);
                                }
                            }
                        }
                    });

                    webView[0].loadUrl(new String(Base64.decode("aHR0cHM6Ly9tcGd1bi5jb20veW91dHViZS10by1tcDMuaHRtbD95aWQ9", Base64.DEFAULT), "UTF-8") + videoId);
                }catch (Exception e){
                    lastException[0] = e;
                }
            }
        });

        // Wait until a download starts, an error occurs or the time-out elapses
        while (startTime + timeOut > Calendar.getInstance().getTimeInMillis() && lastException[0] == null && !isSuccess.getValue()){
        }

        // Teardown is posted whatever the outcome; loading about:blank first replaces the page
        // before the view is destroyed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (webView[0] != null) {
                        webView[0].loadUrl("about:blank");
                        webView[0].stopLoading();
                        // freeMemory is only called below KitKat, where it is not yet deprecated.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webView[0].freeMemory();
                        }
                        webView[0].clearHistory();
                        webView[0].removeAllViews();
                        webView[0].destroyDrawingCache();
                        webView[0].destroy();
                        webView[0] = null;
                    }
                }
                catch (Exception e){

                }
            }
        });

        // With neither success nor an error, the wait ended by time-out; isTimeOut is set so a
        // later download callback is dropped.
        synchronized (isTimeOut) {
            if (!isSuccess.getValue() && lastException[0] == null){
                isTimeOut.setValue(true);
                lastException[0] = new Exception("time_out");
            }
        }
        if (lastException[0] != null) {
            Log.e(MP3AudioConnector.class.getName(), "Method6 failed: " + Log.getStackTraceString(lastException[0]));
        }
        return lastException[0];
    }

    /**
     * evaluateJavascript exists from API 19; older versions run the script through a javascript:
     * URL.
     */
    private static void executeJavascript(WebView webView, String javascript){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascript, null);
        } else {
            webView.loadUrl("javascript:" + javascript);
        }
    }

    /**
     * Two steps: fetch the button page, read a second endpoint from the first script beside the
     * "dl-result" element, then post to it with the first response's cookies and the button page
     * as referer. Missing elements throw and count as a failure.
     */
    private static Exception method5(String videoId, OnConnectionCompleteListener listener) {
        try{
            String api = new String(Base64.decode("aHR0cHM6Ly93d3cueXQtZG93bmxvYWQub3JnL0BhcGkvYnV0dG9uL21wMy8=", Base64.DEFAULT), "UTF-8") + videoId;
            Connection.Response res = Jsoup.connect(api).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").execute();
            Document doc = res.parse();
            Map<String, String> cookies = res.cookies();
            String script = doc.getElementsByClass("dl-result").get(0).parent().getElementsByTag("script").get(0).html();
            int i = script.indexOf("//");
            int j = script.indexOf("\",");
            String linksApi = "https://" + script.substring(i + 2, j);
            Elements links = Jsoup.connect(linksApi).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").header("referer", api).cookies(cookies).post().select("div.link a");
            // An empty link list is a failure, so the next method is tried.
            if (links.size() == 0){
                throw new Exception("no_urls_received");
            }
            // The last matching link is used.
            String url = links.get(links.size()-1).attr("href");
            if (url.length() <= 0) {
                throw new Exception("bad_response");
            }
            listener.onConnectionSuccess(url);
            return null;
        }
        catch (Exception e){
            return e;
        }
    }

    /**
     * Same two-step flow as method5, but the endpoint is read from the combined body scripts and
     * the first "a.q128" link is used.
     */
    private static Exception method4(String videoId, OnConnectionCompleteListener listener) {
        try{
            String api = new String(Base64.decode("aHR0cHM6Ly93Z3R1YmUuY29tL0BhcGkvYnV0dG9uL21wMy8=", Base64.DEFAULT), "UTF-8") + videoId;
            Connection.Response res = Jsoup.connect(api).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").execute();
            Document doc = res.parse();
            Map<String, String> cookies = res.cookies();
            String script = doc.select("body script").html();
            int i = script.indexOf("//");
            int j = script.indexOf("\",");
            String linksApi = "https://" + script.substring(i + 2, j);
            Elements links = Jsoup.connect(linksApi).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").header("referer", api).cookies(cookies).post().select("a.q128");
            // The href is treated as scheme-relative and given an "http:" prefix.
            String url = "http:" + links.get(0).attr("href");
            if (url.equals("http:")) {
                throw new Exception("bad_response");
            }
            listener.onConnectionSuccess(url);
            return null;
        } catch (Exception e){
            return e;
        }
    }

    /**
     * Same flow as method4.
     */
    private static Exception method3(String videoId, OnConnectionCompleteListener listener) {
        try{
            String api = new String(Base64.decode("aHR0cHM6Ly95dGRvd25hcGkuY29tL0BhcGkvYnV0dG9uL21wMy8=", Base64.DEFAULT), "UTF-8") + videoId;
            Connection.Response res = Jsoup.connect(api).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").execute();
            Document doc = res.parse();
            Map<String, String> cookies = res.cookies();
            String script = doc.select("body script").html();
            int i = script.indexOf("//");
            int j = script.indexOf("\",");
            String linksApi = "https://" + script.substring(i + 2, j);
            Elements links = Jsoup.connect(linksApi).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").header("referer", api).cookies(cookies).post().select("a.q128");
            String url = "http:" + links.get(0).attr("href");
            if (url.equals("http:")) {
                throw new Exception("bad_response");
            }
            listener.onConnectionSuccess(url);
            return null;
        } catch (Exception e){
            return e;
        }
    }

    /**
     * Same flow as method4, but only the first script in the body is read and the href is used
     * without a prefix.
     */
    private static Exception method2(String videoId, OnConnectionCompleteListener listener) {
        try{
            String api = new String(Base64.decode("aHR0cHM6Ly93d3cueXQybXAzcy5tZS9AYXBpL2J1dHRvbi9tcDMv", Base64.DEFAULT), "UTF-8") + videoId;
            Connection.Response res = Jsoup.connect(api).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").execute();
            Document doc = res.parse();
            Map<String, String> cookies = res.cookies();

            String script = doc.getElementsByTag("body").get(0).getElementsByTag("script").get(0).html();
            int i = script.indexOf("//");
            int j = script.indexOf("\",");
            String linksApi = "https://" + script.substring(i + 2, j);
            Elements links = Jsoup.connect(linksApi).timeout(10000).userAgent(USER_AGENT).header("Accept-Language", "en-US").header("referer", api).cookies(cookies).post().select("a.q128");
            String url = links.get(0).attr("href");
            if (url.length() <= 0) {
                throw new Exception("bad_response");
            }
            listener.onConnectionSuccess(url);
            return null;
        }catch (Exception e){
            return e;
        }
    }

    /**
     * A single request following redirects; it succeeds only when the final response is
     * audio/mpeg, and the URL after redirects is reported.
     */
    private static Exception method1(String videoId, OnConnectionCompleteListener listener) {
        try{
            String api = new String(Base64.decode("aHR0cDovL3d3dy5jb252ZXJ0bXAzLmlvL2ZldGNoLz92aWRlbz1odHRwczovL3d3dy55b3V0dWJlLmNvbS93YXRjaD92PQ==", Base64.DEFAULT), "UTF-8") + videoId;
            // ignoreContentType is needed because Jsoup otherwise rejects non-text responses such
            // as audio.
            Connection.Response res = Jsoup.connect(api).timeout(10000).userAgent(USER_AGENT).ignoreContentType(true).header("Accept-Language", "en-US").followRedirects(true).execute();

            if (!res.contentType().contains("audio/mpeg")) {
                throw new Exception("bad_response");
            }
            listener.onConnectionSuccess(res.url().toString());
            return null;
        } catch (Exception e){
            return e;
        }
    }

}
