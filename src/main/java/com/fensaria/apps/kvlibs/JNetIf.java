/*
 * Collects the device's network interfaces and their IP addresses as a JSON array of objects, each
 * with "name" and an "addresses" list of ip, prefix and family entries. `_scan` does the work and
 * throws on failure. `scan` runs it on the caller's thread and returns the JSON text. `scanAsync`
 * runs it on a new thread and reports through the callback.
 */
package com.fensaria.apps.kvlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JNetIf {
    public static JSONArray _scan(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        JSONArray out = new JSONArray();
        List<Network> networks = new ArrayList<>();
        // The active network goes in first, so it is the first entry of the result. If there is
        // none and the API level is 31 or higher, the result is an empty array.
        if(cm.getActiveNetwork() != null) networks.add(cm.getActiveNetwork());
        // Below API level 31 every other known network is appended after the active one, which is
        // skipped so it is not listed twice. From 31 up only the active network is scanned.
        if(Build.VERSION.SDK_INT < 31){
            for(Network n : cm.getAllNetworks()) if(!n.equals(cm.getActiveNetwork())) networks.add(n);
        }
        for(Network network : networks){
            LinkProperties lProp = cm.getLinkProperties(network);
            // Networks without link properties are skipped, so the array can hold fewer entries
            // than networks.
            if(lProp != null){
                JSONObject json = new JSONObject();
                json.put("name", lProp.getInterfaceName());
                var addressArr = new JSONArray();
                for(var addr : lProp.getLinkAddresses()){
                    var j = new JSONObject();
                    j.put("ip", addr.getAddress().getHostAddress());
                    j.put("prefix", addr.getPrefixLength());
                    if(addr.getAddress() instanceof Inet4Address) j.put("family", "AF_INET");
                    else if(addr.getAddress() instanceof Inet6Address) j.put("family", "AF_INET6");
                    else j.put("family", "unknown");
                    addressArr.put(j);
                }
                json.put("addresses", addressArr);
                out.put(json);
            }
        }
        return out;
    }
    public static String scan(Context context){
        try {
            return _scan(context).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public static void scanAsync(Context context, KivyCallback callback){
        new Thread(()->{
            try{
                JSONArray out = _scan(context);
                // The callback runs on the worker thread. On success it gets code 0, the JSON text
                // and an empty message. On failure it gets -1, empty data and the exception
                // message or "Unknown error".
                if(callback != null) callback.onResult(0, out.toString(), "");
            }catch(Exception e){
                Log.e("NetworkScanner", "Exception during scan", e);
                if(callback != null) callback.onResult(-1, "", e.getMessage() != null ? e.getMessage() : "Unknown error");
            }
        }).start();
    }
}
