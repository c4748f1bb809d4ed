// Stand-in for the host app's RegionService: the country and a small city table (administrative
// division codes; a city's province is its code rounded down to 10000) in place of the host's region database.
package com.solnorix.host.region;

import com.solnorix.phantom.communication.IService;

import java.util.ArrayList;
import java.util.List;

public class RegionService implements IService {

    private static final Object[][] CITIES = {
            {520100L, "贵阳市"}, {610100L, "西安市"}, {320100L, "南京市"}, {450100L, "南宁市"},
            {370100L, "济南市"}, {440100L, "广州市"}, {620100L, "兰州市"}, {210100L, "沈阳市"},
    };

    @Override
    public Object call(String method, Object... args) {
        switch (method) {
            case "getCountry":
                return region(0L, "全国", -1L);
            case "getCities":
                List<Region> cities = new ArrayList<>();
                for (Object[] city : CITIES) {
                    cities.add(region((Long) city[0], (String) city[1], (Long) city[0] / 10000 * 10000));
                }
                return cities;
            case "extractCity":
                // The argument is an SQL LIKE pattern such as "贵阳%".
                String pattern = (String) args[0];
                String prefix = pattern.endsWith("%") ? pattern.substring(0, pattern.length() - 1) : pattern;
                for (Object[] city : CITIES) {
                    String name = (String) city[1];
                    if (pattern.endsWith("%") ? name.startsWith(prefix) : name.equals(prefix)) {
                        return region((Long) city[0], name, (Long) city[0] / 10000 * 10000);
                    }
                }
                return null;
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private static Region region(long id, String name, long parent) {
        Region region = new Region();
        region.id = id;
        region.name = name;
        region.parent = parent;
        return region;
    }
}
