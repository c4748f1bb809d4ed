/*
 * Submits card-opening applications and sends the user into the right opening flow. submitOpenCard
 * adds location, channel and app to an OpenCardInfo, builds the request and posts it. On success
 * it clears the draft kept in CacheStore under "OpenCardInfo", the same entry that
 * getOpenCardInfo, saveOpenCardInfo and clearOpenCardInfo work on. selectNetNumber turns the
 * current location into province and city ids and asks the server which net numbers can open a
 * card there. Depending on the answer it opens the type picker, goes straight to plate checking,
 * or shows a toast.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.storage.cache.CacheStore;
import com.solnorix.etc.activity.common.OpenCardTypeActivity;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.QueryUserOpenCardTypeTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.open.CheckPlateNumberActivity;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.LocationHelper;
import com.solnorix.etc.utils.OpenCardRequestBuilder;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.host.region.Region;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.RegionLookup;
import com.solnorix.plugincommons.location.ResultLatLonModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenCardModel extends BaseModel {

    /**
     * The caller learns the outcome only through callback. Errors arrive after BaseTask's own
     * error handling, and success arrives only after the cached draft has been cleared.
     */
    public void submitOpenCard(Activity context,final OpenCardInfo openCardInfo,final ResultCallback<Void> callback){
        ResultLatLonModel location = LocationHelper.getLocation();
        // Without a location fix, location and open address keep whatever openCardInfo already
        // held. Location is written longitude first, e.g. lon 120.1 and lat 30.2 give
        // "120.1,30.2".
        if (location != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(location.getLon())).append(",").append(String.valueOf(location.getLat()));
            openCardInfo.setLocation(sb.toString());
            openCardInfo.setOpenAddress(location.formattedAddress);
        }
        String readerType = CacheStore.get("ReaderType");
        openCardInfo.setOpenChannel(readerType);
        Object ownerApp = CacheStore.get("OwnerApp");
        // If no owner app is cached, the app_name string is used; a cached value must be a String
        // for the cast to succeed.
        openCardInfo.setOpenApp(ownerApp == null ? context.getString(R.string.app_name) : (String) ownerApp);
        final RequestParams requestParams = OpenCardRequestBuilder.build(openCardInfo);
        // Values put after build replace whatever OpenCardRequestBuilder stored under the same
        // keys; credentialType is sent as getCredentialType() + 1 rather than the stored value.
        requestParams.getParams().put("credentialType", openCardInfo.getCredentialType() + 1);
        requestParams.getParams().put("color", openCardInfo.getColor());
        requestParams.getParams().put("capacity", openCardInfo.getCapacity());
        // For company users and batch applications the two phone entries are exchanged: the
        // companyPhone key carries openCardInfo's phone and the phone key carries its company
        // phone.
        if (openCardInfo.getUserType() == OpenCardInfo.UserType.Company.ordinal() || openCardInfo.isBatch) {
            try {
                requestParams.getParams().remove("companyPhone");
                requestParams.getParams().remove("phone");
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestParams.getParams().put("companyPhone", openCardInfo.getPhone());
            requestParams.getParams().put("phone", openCardInfo.getCompanyPhone());
        }
        // domainId is always the string "1".
        requestParams.getParams().put("domainId","1");
        requestParams.getParams().put("userId",openCardInfo.userId);
        requestParams.getParams().put("vehiclelicNo",openCardInfo.vehiclelicNo);
        requestParams.getParams().put("vehicleEnginenol",openCardInfo.vehicleEnginenol);
        requestParams.getParams().put("carLong",openCardInfo.carLong);
        requestParams.getParams().put("carType",openCardInfo.carType);
        // isBatch is added only when true, so a single personal application omits the key.
        if (openCardInfo.isBatch){
            requestParams.getParams().put("isBatch",openCardInfo.isBatch);
        }
        BaseTask<Void> openCardTask = new BaseTask<Void>(context) {
            @Override
            public boolean isSecuredAction() {
                return true;
            }

            @Override
            protected boolean isSilent() {
                return false;
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                callback.onError(errorCode);
            }

            @Override
            public String getApiPath() {
                //判断是否是企业用户
                boolean isCompany = openCardInfo.getUserType() == OpenCardInfo.UserType.Company.ordinal() ? true : false;
                // Only the user type picks the endpoint, so a batch application from a personal
                // user still goes to the person endpoint even though its phones were swapped
                // above.
                if (isCompany) {
                    return "/mobile/apply-enterprise-open-card";
                }
                return "/mobile/apply-person-open-card";
            }

            @Override
            protected void onSucceed(Void result) {
                super.onSucceed(result);
                // The cached draft is removed before the caller is told, so a callback that reads
                // getOpenCardInfo gets null.
                clearOpenCardInfo();
                callback.onSuccess(result);
            }
        };
        openCardTask.execute(requestParams);

    }

    public OpenCardInfo getOpenCardInfo(){
        Object object = CacheStore.get("OpenCardInfo");
        // Returns null when nothing is cached under the key.
        return object == null ? null : (OpenCardInfo) object;
    }

    public void clearOpenCardInfo(){
        CacheStore.remove("OpenCardInfo");
    }

    public void saveOpenCardInfo(OpenCardInfo openCardInfo){
        CacheStore.put("OpenCardInfo",openCardInfo);
    }

    /**
     * Returns nothing; the server's answer either opens a screen from context or shows a toast.
     */
    public void selectNetNumber(Activity context) {
        long cityId;
        long provinceId = 0L;
        HashMap<String, Object> params = new HashMap<>();

        ResultLatLonModel latLon = LocationHelper.getLocation();
        if (latLon != null) {
            String provinceAddress = latLon.getPrinvice();
            if (!TextUtils.isEmpty(provinceAddress)) {
                // Each administrative suffix string is stripped from the province name before
                // lookup. A missing or empty province name leaves provinceId at 0.
                provinceId = RegionLookup.getCityIdByName(provinceAddress
                        .replace(context.getString(R.string.bank_card_province), "")
                        .replace(context.getString(R.string.bank_card_city), "")
                        .replace(context.getString(R.string.address_autonomous_region), "")
                        .replace(context.getString(R.string.address_uygur), "")
                        .replace(context.getString(R.string.address_zhuang), "")
                        .replace(context.getString(R.string.address_hui), "")
                        .replace(context.getString(R.string.address_family), ""));
            }
            String cityAddress = latLon.getCity();
            String formatCityAddress = cityAddress.replace(context.getString(R.string.bank_card_city), "");
            // Only the city suffix is removed from the city name before it is matched to a Region.
            Region region = RegionLookup.getCityByAddress(formatCityAddress);
            if (region != null) {
                cityId = region.getId();
                // If the province lookup gave no positive id, the city region's parent is used
                // instead. With no location or no matching city region, neither id is added and
                // the request goes out with empty params.
                params.put("provinceId", provinceId > 0 ? provinceId : region.getParent());
                params.put("cityId", cityId);
            }
        }
        QueryUserOpenCardTypeTask typeTask = new QueryUserOpenCardTypeTask(context) {
            @Override
            protected void onSucceed(List<String> strings) {
                super.onSucceed(strings);
                // A null or empty list shows the cannot-open toast, and several net numbers all go
                // to the type picker. A single one skips the picker unless it is the JIANG_SU net
                // number, which still goes through it.
                if (strings != null && !strings.isEmpty()) {
                    if (strings.size() == 1) {
                        if (CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(strings.get(0))) {
                            Intent intent = new Intent(context, OpenCardTypeActivity.class);
                            intent.setAction("OpenCard");
                            ArrayList<String> openCardList = new ArrayList<>();
                            openCardList.addAll(strings);
                            intent.putExtra("open_list", openCardList);
                            context.startActivity(intent);
                        } else {
                            // Any earlier draft OpenCardInfo is dropped, and the single net number
                            // is saved as the chosen one in both CacheStore and EtcUtils. The flow
                            // then goes straight to plate checking.
                            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                            CacheStore.put("chooseNetNumber",strings.get(0));
                            EtcUtils.saveChooseNetNumber(strings.get(0));
                            Intent checkPlateInfo = new Intent(context,CheckPlateNumberActivity.class);
                            context.startActivity(checkPlateInfo);
                        }
                    } else {
                        Intent intent = new Intent(context,
                                OpenCardTypeActivity.class);
                        intent.setAction("OpenCard");
                        ArrayList<String> openCardList = new ArrayList<>();
                        openCardList.addAll(strings);
                        intent.putExtra("open_list", openCardList);
                        context.startActivity(intent);
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.can_not_open_card_tip),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // onError adds nothing beyond BaseTask's handling, so no screen is opened when the
            // query fails.
            @Override
            protected boolean isSilent() {
                return true;
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
            }
        };

        typeTask.execute(new RequestParams(params));
    }

}
