package com.dalmeria.studio;

import android.content.Context;

/**
 * Config
 * A static class that gives access to configuration.
 */
public abstract class Config {

    /**
     * Get an resource you want to be bool. 
     * Resource may be a string (ex. no.b.val=false), R.string.no_b_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  boolean
     */
    public static boolean getBool (int whichResource, Context context) {
        return Boolean.parseBoolean (context.getString (whichResource));
    }

    /**
     * Get an resource you want to be integer. 
     * Resource may be a string (ex. no.int.val=17), R.string.no_int_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  int
     */
    public static int getInt (int whichResource, Context context) {
        return Integer.parseInt (context.getString (whichResource));
    }
    
    /**
     * Get an resource you want to be long. 
     * Resource may be a string (ex. no.long.val=832427384882144), R.string.no_long_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  long
     */
    public static long getLong (int whichResource, Context context) {
        return Long.parseLong (context.getString (whichResource));
    }

    /**
     * Get an resource you want to be float. 
     * Resource may be a string (ex. no.float.val=0.18752365), R.string.no_float_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  float
     */
    public static float getFloat (int whichResource, Context context) {
        return Float.parseFloat (context.getString (whichResource));
    }

    /**
     * Get an resource you want to be double. 
     * Resource may be a string (ex. no.double.val=8.78396), R.string.no_double_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  double
     */
    public static double getDouble (int whichResource, Context context) {
        return Double.parseDouble (context.getString (whichResource));
    }
    
    /**
     * Get an resource you want to be string. 
     * Resource may be a string (ex. no.string.val=this val), R.string.no_string_val
     * @param   int     Required resource in R.(type) format
     * @param   Context Given context of current or any other Activity
     * @return  String
     */
    public static String getString (int whichResource, Context context) {
        return context.getString (whichResource);
    }
}
