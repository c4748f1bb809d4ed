/*
 * Loads the vehicle search parameters once, in the constructor, and keeps them for the instance's
 * life. The JSON comes first from EtcUtils.getConfigWithDefault under etc_vehicle_search_params,
 * then from the bundled asset vehicle_search_params.json, and last resort is an empty
 * VehicleSearchParams. getVehicleTypes hands out copies of the type list, and the static
 * vehicleTypesToNames turns such a list into names.
 */
package com.solnorix.etc.open;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solnorix.etc.model.entities.VehicleSearchParams;
import com.solnorix.etc.model.entities.VehicleType;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.io.Prefs;
import com.solnorix.utils.io.thirdparty.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 车型查询参数
 */
public class VehicleSearchParamsLoader {


    /**
     * Never null once the constructor returns, which getVehicleTypes relies on.
     */
    private VehicleSearchParams searchParams;

    public VehicleSearchParamsLoader() {
        loadSearchParams();
    }

    private void loadSearchParams() {
        String defaultJson = null;
        String json = EtcUtils.getConfigWithDefault("etc_vehicle_search_params", defaultJson);
        searchParams = parseSearchParams(json);
        // The asset is read only when the config value is empty; a non-empty value that fails to
        // parse skips the asset and drops to the empty parameters below.
        if (searchParams == null && TextUtils.isEmpty(json)) {
            InputStream inputStream = null;
            try {
                inputStream = LogUtils.getContext().getAssets().open("vehicle_search_params.json");
                searchParams = parseSearchParams(StreamUtils.readToString(inputStream, "utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Prefs.closeQuietly(inputStream);
            }
        }
        if (searchParams == null) {
            searchParams = new VehicleSearchParams(
                    null, null);
        }
    }

    /**
     * Returns null for empty input or for any Throwable thrown while parsing, so callers test for
     * null instead of catching.
     */
    private VehicleSearchParams parseSearchParams(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new Gson().fromJson(json, VehicleSearchParams.class);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return null;
    }



    @NonNull
    public List<VehicleType> getVehicleTypes() {
        // A fresh list on each call, so callers may change it without touching the loaded
        // parameters; an absent list gives an empty one.
        return searchParams.vehicleTypes == null ?
                new ArrayList<VehicleType>() : new ArrayList<>(searchParams.vehicleTypes);
    }

    public static String[] vehicleTypesToNames(List<VehicleType> types) {
        // Null in gives null out; otherwise names[i] is the name of types.get(i), in the same
        // order.
        String[] names = types == null ? null: new String[types.size()];
        if (types != null) {
            for (int i = 0; i < types.size(); i++) {
                names[i] = types.get(i).name;
            }
        }
        return names;
    }
}
