/*
 * Shows one banner ad in a frame whose height comes from the ad feature, using a WebView for one
 * provider and the SDK's BannerView for all others. onCreateView builds the view and loads it
 * once. When the refresh rate is positive, it schedules _refresh on the main handler, and _refresh
 * reloads the ad and reschedules itself. onDestroyView removes that callback so the loop ends with
 * the view. loadAd picks its path by which view field is set; for the WebView it asks the feature
 * for a link built from a random number and the device's IPv4 address.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.stub.ads.BannerView;
import com.quavaren.wallaby.feature.BannerAd;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;

/**
 * A banner ad as high as its feature sets: the Live 247 link in a WebView, or the ad SDK's banner
 * for the other providers. A refresh rate above 0 reloads it every that many seconds.
 */
public class BannerAdFragment extends Fragment {
    private static final String TAG = "BannerAdFragment";
    /**
     * Returned when no non-loopback IPv4 address is found or the interfaces can't be read.
     */
    private static final String NO_IP_ADDRESS = "0.0.0.0";

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Random _random = new Random();
    private BannerAd _bannerAd;
    @Nullable
    private WebView _webView;
    @Nullable
    private BannerView _bannerView;

    /**
     * Each run posts itself again, which makes a repeating loop: a refresh rate of 30 reloads
     * every 30 000 ms.
     */
    private final Runnable _refresh = new Runnable() {
        @Override
        public void run() {
            loadAd();
            // The 1000L literal keeps the multiplication in long arithmetic.
            _handler.postDelayed(this, _bannerAd.getRefreshRate() * 1000L);
        }
    };

    @NonNull
    public static BannerAdFragment newInstance(@NonNull BannerAd bannerAd) {
        BannerAdFragment fragment = new BannerAdFragment();
        fragment._bannerAd = bannerAd;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        View banner;
        // Only one of _webView and _bannerView is ever set here, and loadAd relies on that to
        // choose its path.
        if (_bannerAd.getAdProvider() == BannerAd.AdProvider.LIVE_247) {
            banner = _webView = new WebView(requireContext());
        } else {
            banner = _bannerView = new BannerView(requireContext(), _bannerAd.getAdUnit(), _bannerAd.getDomain(), _bannerAd.isDfp());
        }
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                _bannerAd.getHeight(getResources().getDisplayMetrics())));
        loadAd();
        if (_bannerAd.getRefreshRate() > 0) {
            _handler.postDelayed(_refresh, _bannerAd.getRefreshRate() * 1000L);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending callback stops the refresh loop; otherwise it would keep calling
        // loadAd after the view is gone.
        _handler.removeCallbacks(_refresh);
        super.onDestroyView();
    }

    private void loadAd() {
        if (_webView != null) {
            // A fresh random value from 0 to Integer.MAX_VALUE - 1 goes into each link, so
            // successive loads build different links.
            _webView.loadUrl(_bannerAd.getLink(String.valueOf(_random.nextInt(Integer.MAX_VALUE)), deviceIpAddress()));
        } else if (_bannerView != null) {
            _bannerView.loadAd();
        }
    }

    /**
     * The device's first IPv4 address that is not a loopback one.
     */
    @NonNull
    private static String deviceIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // After the warning, control falls through to NO_IP_ADDRESS.
            Log.w(TAG, "Cannot read the device's IP address.", e);
        }
        return NO_IP_ADDRESS;
    }
}
