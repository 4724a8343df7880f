package com.ralderel.cafedroid.ads.admob;

import android.util.AndroidException;

/**
 * AdMob error that the user may be able to recover from.
 */
public class AdMobRecoverableException extends AndroidException {}
