package com.bixolon.commonlib.connectivity.searcher;

import java.util.Collections;
import java.util.Set;

/**
 * Plain stand-in for the label-printer maker's network printer search: there is no network to
 * search here, so the search finds nothing.
 */
public class BXLNetwork {
    public static void setWifiSearchOption(int timeout, float interval, byte retry) {
    }

    public static Set<String> getNetworkPrinters() {
        return Collections.emptySet();
    }
}
