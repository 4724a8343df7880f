package com.ralderel.cafedroid.ads.admob;

import android.util.AndroidException;

/**
 * AdMob error that cannot be recovered from.
 */
public class AdMobUnrecoverableException extends AndroidException {}
