/*
 * Static helpers that read country and city data from "RegionService". getCountry substitutes a
 * synthetic region with id -1 when the call fails, and getCities substitutes an empty list.
 * getCityIdByName starts from the country id and replaces it with the id of the first city whose
 * trimmed name occurs in the address.
 */
package com.solnorix.plugin.admin.commons.osgi;

import android.text.TextUtils;

import com.solnorix.host.region.Region;
import com.solnorix.phantom.communication.CommunicationServiceManager;
import com.solnorix.phantom.communication.IService;

import java.util.ArrayList;
import java.util.List;

public class RegionLookup {
    public static Region getCountry() {
        Region region;
        try {
            region = (Region) getRegionService().call("getCountry");
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback region, with id -1 and a fixed name, is returned only when the call
            // throws.
            region = new Region();
            region.id = -1L;
            region.name = "全国";
        }
        return region;
    }

    public static Region getCityByAddress(String address) {
        Region region = null;
        if(!TextUtils.isEmpty(address)) {
            // An address of five or more characters is cut to its first two plus "%", so "ABCDE"
            // is sent as "AB%". Shorter addresses are sent unchanged.
            if (address.length() >= 5) {
                address = address.substring(0, 2) + "%";
            }
            try {
                region = (Region) getRegionService().call("extractCity", address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return region;
    }

    /**
     * 获得城市 id
     */
    public static long getCityIdByName(String address) {
        // default value is country id
        long cityId = getCountry().getId();
        try {
            for (Region city : getCities()) {
                String name = city.getName() == null ? "" : city.getName().trim();
                // One trailing 市 or 省 is dropped, so a city named "AB市" matches any address
                // containing "AB". A null name becomes "", which every non-null address contains.
                if(name.endsWith("市") || name.endsWith("省")) {
                    name = name.substring(0, name.length() - 1);
                }
                // A null address throws here, and the exception leaves the country id as the
                // result.
                if(address.contains(name)) {
                    cityId = city.getId();
                    break;
                }
            }
        }catch (Exception e){
        }
        return cityId;
    }

    public static List<Region> getCities() {
        List<Region> cityList;
        try {
            cityList = (List<Region>) getRegionService().call("getCities");
        } catch (Exception e) {
            e.printStackTrace();
            // An empty list on failure makes the loop in getCityIdByName do nothing, so the
            // country id is kept.
            cityList = new ArrayList<>();
        }
        return cityList;
    }

    private static IService getRegionService() {
        return CommunicationServiceManager.getService("RegionService");
    }
}
