/*
 * Looks up one key in a properties file from the app assets, reloading the file on every call. It
 * reads property_test.properties when FlagHolder.getEnabled() is true and property.properties
 * otherwise.
 */
package com.solnorix.etc.utils;

import android.content.Context;

import com.solnorix.etc.http.FlagHolder;

import java.util.Properties;

public class PropertyReader {

    public static String readProperty(Context context, String key, String defaultValue){
        Properties properties = new Properties();
        String value = null;
        try{
            if(!FlagHolder.getEnabled()){
                properties.load(context.getAssets().open("property.properties"));
            }else{
                properties.load(context.getAssets().open("property_test.properties"));
            }
            value = properties.getProperty(key, defaultValue);
            System.out.println("value:" + value);
        }catch(Exception e){
            // Any failure, such as a missing asset, returns null; defaultValue applies only when
            // the file loads but lacks the key.
            value = null;
        }
        return value;
    }
}
