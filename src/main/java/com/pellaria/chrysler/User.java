/*
 * Static accessors over SharedStorage keys for the login token, the selected city and the followed
 * categories. A user counts as logged in when the stored token is non-empty, and logout stores an
 * empty string rather than removing the key. The city defaults to id 1 with the BOGOTA string
 * resource as its name.
 */
package com.pellaria.chrysler;

import android.content.Context;

import com.dalmeria.studio.data.SharedStorage;

import java.util.ArrayList;

public class User {

    private static String SPKEY_TOKEN = "user_token";
    private static String USER_CITY_ID = "user_city_id";
    private static String USER_CITY_NAME = "user_city_name";

    public final static String SHARED_FALLOWING_KEY = "selected_categories";

    /**
     * A token that was never stored reads as the default "", so this returns false.
     */
    public static boolean isLoggedIn(Context ctx){

        if((getToken(ctx)).equals("")){
            return false;
        }else{
            return true;
        }

    }

    public static String getToken(Context ctx){
        return SharedStorage.getString(ctx, SPKEY_TOKEN, "");
    }

    public static void login(Context ctx, String user_token){
        SharedStorage.put(ctx, SPKEY_TOKEN, user_token);
    }

    public static void logout(Context mActivity){
        SharedStorage.put(mActivity, SPKEY_TOKEN, "");
    }

    public static int getUserSelectedCityID(Context mActivity){
        return SharedStorage.getInt(mActivity, USER_CITY_ID, 1);
    }

    public static String getUserSelectedCityName(Context mActivity){
        return SharedStorage.getString(mActivity, USER_CITY_NAME, mActivity.getString(R.string.BOGOTA));
    }

    public static void changeCity(Context mActivity, int id, String name){
        SharedStorage.put(mActivity, USER_CITY_ID, id);
        SharedStorage.put(mActivity, USER_CITY_NAME, name);
    }

    public static void setFallowingCategories(Context mActivity, ArrayList<String> mSelectedList) {
        // ArrayList.toString joins items with ", " and the brackets are stripped, so ["3", "7"] is
        // stored as "3, 7" and an empty list as ""; LoadingFragment.onResume compares this whole
        // string.
        SharedStorage.put(mActivity, SHARED_FALLOWING_KEY, mSelectedList.toString().replace("[", "").replace("]", ""));
    }

    public static String getFallowingCategories(Context mActivity) {
        return SharedStorage.getString(mActivity, SHARED_FALLOWING_KEY, "");
    }
}
