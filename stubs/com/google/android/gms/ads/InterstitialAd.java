/*
 * Stand-in for the Google Mobile Ads SDK's full-screen ad, an ad service that is not rebuilt here.
 * MainActivity only declares a field of this type.
 */
package com.google.android.gms.ads;

/**
 * Empty, unlike the SDK class.
 */
public class InterstitialAd {
}
