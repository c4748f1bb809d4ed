/*
 * Sends an open-card eligibility check. The request takes one of two parameter layouts depending
 * on whether the cached "chooseNetNumber" equals the net number of one of eight EtcChannel values.
 * Both layouts then get the same adjustments: a needValidMsg flag, a phone/companyPhone swap for
 * company or batch users, isBatch, a timestamp, and province and city ids derived from the current
 * location. getPath repeats the eight-channel test, so the parameter layout and the endpoint
 * follow the same cached value. Success and error are forwarded to the callback.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.etc.utils.OpenCardRequestBuilder;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.host.region.Region;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.RegionLookup;
import com.solnorix.plugincommons.location.ResultLatLonModel;
import com.solnorix.utils.Logger;

public class CheckOpenCardModel extends BaseModel {

    public void checkOpenCard(Activity activity, OpenCardInfo cardInfo, final ResultCallback callback) {

        RequestParams requestParams;
        // CacheStore.getString("chooseNetNumber") is read again for each of the eight comparisons.
        // A null or unmatched value falls to the else branch.
        if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(CacheStore.getString("chooseNetNumber"))) {

            ResultLatLonModel latLonModel = LocationHelper.getLocation();
            if (latLonModel != null) {
                // The location is sent as "lon,lat"; for example, lon 116.4 and lat 39.9 become
                // "116.4,39.9". Without a location neither the location nor the address is set.
                cardInfo.setLocation(String.valueOf(latLonModel.getLon()).concat(",").concat(String.valueOf(latLonModel.getLat())));
                cardInfo.setOpenAddress(latLonModel.formattedAddress);
            }

            // The cached ReaderType is cast to String. OwnerApp falls back to the app_name
            // resource when nothing is cached.
            cardInfo.setOpenChannel((String) CacheStore.getObject("ReaderType"));
            Object appName = CacheStore.getObject("OwnerApp");
            if (appName == null) {
                appName = activity.getString(R.string.app_name);
            }
            cardInfo.setOpenApp((String) appName);
            requestParams = OpenCardRequestBuilder.build(cardInfo);

            // The built parameters are logged before the extra fields below are added.
            Logger.log("CheckOpenModel", String.format(" params.getHttpParams() = %s", requestParams.getParams()));
            // The credential type sent is the stored value plus one; for example, a stored 0 goes
            // out as 1.
            requestParams.getParams().put("credentialType", cardInfo.getCredentialType() + 1);
            requestParams.getParams().put("color", cardInfo.getColor());
            requestParams.getParams().put("ownerType", cardInfo.getUserType());
            requestParams.getParams().put("capacity", cardInfo.getCapacity());
            requestParams.getParams().put("domainId", "1");
            requestParams.getParams().put("userId", cardInfo.userId);

        } else {

            // Other channels skip OpenCardRequestBuilder and send a hand-built map of card,
            // vehicle, owner, contact and verification fields.
            ArrayMap params = new ArrayMap();
            params.put("cardNo", cardInfo.getCardNo());
            params.put("vanNumber", cardInfo.getMotorCard());
            params.put("color", cardInfo.getColor());
            params.put("userName", cardInfo.getAccountName());//车主姓名
            params.put("userType", cardInfo.getUserType());//车主类型
            params.put("phone", cardInfo.getPhone());
            params.put("verifyCode", cardInfo.getVerifyCode());
            params.put("companyPhone", cardInfo.getCompanyPhone());
            params.put("domainId", "1");
            params.put("userId", cardInfo.userId);
            params.put("vehiclelicNo", cardInfo.vehiclelicNo);
            params.put("vehicleEnginenol", cardInfo.vehicleEnginenol);
            params.put("needReplyMsg", cardInfo.needReplyMsg);
            requestParams = new RequestParams(params);
        }
        // This branch runs only when isNewProcess is true, so the needValidMsg value put here is
        // always false.
        if (cardInfo != null && cardInfo.isNewProcess) {
            requestParams.getParams().put("needValidMsg", !cardInfo.isNewProcess);
        }
        // For company users (compared by enum ordinal) or batch opens, the two numbers are
        // swapped. For example, phone A with companyPhone B is sent as phone B and companyPhone A.
        // Any exception from remove is printed, and the puts still run.
        if (cardInfo.getUserType() == OpenCardInfo.UserType.Company.ordinal() || cardInfo.isBatch) {
            try {
                requestParams.getParams().remove("companyPhone");
                requestParams.getParams().remove("phone");
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestParams.getParams().put("companyPhone", cardInfo.getPhone());
            requestParams.getParams().put("phone", cardInfo.getCompanyPhone());
        }
        // isBatch is sent only when it is true; otherwise the key is absent.
        if (cardInfo.isBatch) {
            requestParams.getParams().put("isBatch", cardInfo.isBatch);
        }

        // The timestamp is in milliseconds since the epoch.
        requestParams.getParams().put("time", System.currentTimeMillis());
        ResultLatLonModel latLonModel = LocationHelper.getLocation();
        if (latLonModel != null) {

            // cityId keeps 0 when the province name is empty. Despite its name, it holds the id
            // looked up from the province name.
            long cityId = 0;
            String province = latLonModel.getPrinvice();
            if (!TextUtils.isEmpty(province)) {
                // The province name is stripped of the localized suffixes from resources, such as
                // province, city and autonomous-region words, before it is looked up by name.
                province = province.replace(activity.getString(R.string.bank_card_province), "")
                        .replace(activity.getString(R.string.bank_card_city), "")
                        .replace(activity.getString(R.string.address_autonomous_region), "")
                        .replace(activity.getString(R.string.address_uygur), "")
                        .replace(activity.getString(R.string.address_zhuang), "")
                        .replace(activity.getString(R.string.address_hui), "")
                        .replace(activity.getString(R.string.address_family), "");
                cityId = RegionLookup.getCityIdByName(province);
            }
            // The city name loses its city suffix before RegionLookup resolves it to a Region.
            String cityName = latLonModel.getCity().replace(activity.getString(R.string.bank_card_city), "");
            Region region = RegionLookup.getCityByAddress(cityName);

            // Ids are sent only when the city resolves. provinceId takes the looked-up province id
            // when it is positive, and otherwise region.getParent(); for example, a province
            // lookup of 0 falls back to the parent id.
            if (region != null) {
                long realCityId = region.getId();
                long realProvinceId = cityId <= 0 ? region.getParent() : cityId;
                requestParams.getParams().put("provinceId", realProvinceId);
                requestParams.getParams().put("cityId", realCityId);
            }
        }

        BaseTask<Void> task = new BaseTask<Void>(activity) {
            @Override
            public String getPath() {
                // This is the same eight-channel test as the parameter branch, so
                // /mobile/check-open-sxetc pairs with the builder layout and /mobile/check-open
                // pairs with the hand-built map.
                if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.SHAN_DONG_02.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(CacheStore.getString("chooseNetNumber"))
                        || CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(CacheStore.getString("chooseNetNumber"))) {
                    return "/mobile/check-open-sxetc";
                } else {
                    return "/mobile/check-open";
                }
            }

            @Override
            protected void onSuccess2(Void aVoid) {
                super.onSuccess2(aVoid);
                callback.onSuccess(aVoid);
            }

            @Override
            protected void onError2(ErrorCode err) {
                super.onError2(err);
                callback.onError(err);
            }

            @Override
            protected void onFinished() {
                // Only delegates to BaseTask; the callback gets nothing on finish.
                super.onFinished();
            }

            @Override
            public boolean isSecure() {
                return true;
            }
        };
        task.executeAsync(requestParams);
    }
}
