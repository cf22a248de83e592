/*
 * Builds request URL strings for a given domain by passing an action name and alternating
 * parameter names and values to the inherited _url helper.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import com.ZenlaVan.USBeacon.App.Lib.USBeaconHttpCommand;

public class USBeaconHttpCommandWriter extends USBeaconHttpCommand{
    public USBeaconHttpCommandWriter(String domain) {
        super(domain);
    }

    public String getViewedCountUrl(String uuid, String major2MinorHex){
        return _url("addViewdTimes", "id", uuid, "time", major2MinorHex);
    }

    /**
     * Uses the same action as getViewedCountUrl, but sends status and mac parameters instead of
     * time.
     */
    public String getWriteBeaconUrl(String uuid, String ret, String macAddr){
        return _url("addViewdTimes", "id", uuid, "status", ret, "mac", macAddr);
    }
}
