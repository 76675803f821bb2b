// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt here): just what the adapter calls.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    LANDSCAPE
}
