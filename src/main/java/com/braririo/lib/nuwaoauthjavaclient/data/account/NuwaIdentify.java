package com.braririo.lib.nuwaoauthjavaclient.data.account;

/**
 * One sign-in identity of an account (the app reads none of its fields).
 */
public class NuwaIdentify {
}
