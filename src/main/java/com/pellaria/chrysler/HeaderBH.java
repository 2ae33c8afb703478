/*
 * Builds header bar buttons from integer type codes and finds them again later. addHeaderButton
 * inflates either an image-button or a text-button layout with the activity's left or right header
 * container as parent, sets its icon or label, tags the view with the type code and attaches the
 * Button's listener. getHeaderButton relies on that tag to find a view by code, searching the
 * right container and then the left. containsButtons checks whether either container has any child
 * at all, and the last two methods are one-button shortcuts.
 */
package com.pellaria.chrysler;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint("InflateParams")
public class HeaderBH {

    /**
     * Type codes matched by the switch in addHeaderButton and stored as the view tag; a value
     * outside 0 to 13 matches no case and adds no view.
     */
    public static final int HEADER_BUTTON_MENU = 0;
    public static final int HEADER_BUTTON_CANCEL = 1;
    public static final int HEADER_BUTTON_SEARCH = 2;
    public static final int HEADER_BUTTON_AROUND_ME = 3;
    public static final int HEADER_BUTTON_BACK = 4;
    public static final int HEADER_BUTTON_CAMERA = 5;
    public static final int HEADER_BUTTON_ACCEPT = 6;
    public static final int HEADER_BUTTON_LATER = 7;
    public static final int HEADER_BUTTON_FAVORITE = 8;
    public static final int HEADER_BUTTON_ARROUND_ME = 9;
    public static final int HEADER_BUTTON_APLICAR_FILTRO = 10;
    public static final int HEADER_BUTTON_TOGGLE_MAP_LIST = 11;
    public static final int HEADER_BUTTON_GUARDAR = 12;
    public static final int HEADER_BUTTON_EDITAR = 13;

    /**
     * Pairs a type code with an optional click listener; for CANCEL and BACK, addHeaderButton
     * overwrites the listener with one that calls onBackPressed.
     */
    public static class Button {

        private final int mType;
        /**
         * Not final because addHeaderButton may replace it through setListener, which changes the
         * caller's Button object too.
         */
        private OnClickListener mListener;

        public OnClickListener getListener() {
            return mListener;
        }

        public int getType() {
            return mType;
        }

        public void setListener(OnClickListener listener) {
            this.mListener = listener;
        }

        /**
         * Without a listener the inflated view gets a null click listener, unless its type sets
         * one in addHeaderButton.
         */
        public Button(int type) {
            this(type, null);
        }

        public Button(final int type, final OnClickListener listener) {
            mType = type;
            mListener = listener;
        }

    }

    /**
     * Handles the buttons in argument order, and each type code decides the layout, the container
     * side and the icon or label; e.g. SEARCH goes to the right container as an image button,
     * CANCEL to the left as a text button.
     */
    public static void addHeaderButton(final AppActivity activity, final Button... buttons) {
        View button;
        for (Button b : buttons) {
            // Reset on each pass so a type code with no case leaves null and is skipped below,
            // instead of reusing the previous iteration's view.
            button = null;
            switch (b.getType()) {
                case HEADER_BUTTON_MENU:
                    button = activity.inflate(R.layout.m__image_button, activity.getLeftSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_menu_inactive);
                    break;
                case HEADER_BUTTON_CANCEL:
                    button = activity.inflate(R.layout.m__text_button, activity.getLeftSideContainer());
                    ((TextView) button).setText(R.string.CANCELAR);
                    // Any listener the caller passed for CANCEL is replaced here, so this button
                    // always goes back.
                    b.setListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onBackPressed();
                        }
                    });
                    break;
                case HEADER_BUTTON_SEARCH:
                    button = activity.inflate(R.layout.m__image_button, activity.getRightSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_search_inactive);
                    break;
                case HEADER_BUTTON_AROUND_ME:
                    button = activity.inflate(R.layout.m__image_button, activity.getRightSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_around_me_inactive);
                    break;
                case HEADER_BUTTON_BACK:
                    button = activity.inflate(R.layout.m__image_button, activity.getLeftSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_back_inactive);
                    b.setListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onBackPressed();
                        }
                    });
                    break;
                case HEADER_BUTTON_CAMERA:
                    button = activity.inflate(R.layout.m__text_button, activity.getLeftSideContainer());
                    ((TextView) button).setText(R.string.CAMERA);
                    break;
                case HEADER_BUTTON_ACCEPT:
                    button = activity.inflate(R.layout.m__text_button, activity.getRightSideContainer());
                    ((TextView) button).setText(R.string.ACEPTAR);
                    break;
                case HEADER_BUTTON_LATER:
                    button = activity.inflate(R.layout.m__text_button, activity.getRightSideContainer());
                    ((TextView) button).setText(R.string.MAS_TARDE);
                    break;
                // FAVORITE uses the image-button layout but no image is set here.
                case HEADER_BUTTON_FAVORITE:
                    button = activity.inflate(R.layout.m__image_button, activity.getRightSideContainer());
                    break;
                case HEADER_BUTTON_ARROUND_ME:
                    button = activity.inflate(R.layout.m__image_button, activity.getRightSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_menu_switch_map);
                    break;
                case HEADER_BUTTON_APLICAR_FILTRO:
                    button = activity.inflate(R.layout.m__text_button, activity.getRightSideContainer());
                    ((TextView) button).setText(R.string.APLICAR_FILTRO);
                    break;
                case HEADER_BUTTON_TOGGLE_MAP_LIST:
                    button = activity.inflate(R.layout.m__image_button, activity.getRightSideContainer());
                    ((ImageView) button).setImageResource(R.drawable.ic_location_map);
                    break;
                case HEADER_BUTTON_GUARDAR:
                    button = activity.inflate(R.layout.m__text_button, activity.getRightSideContainer());
                    ((TextView) button).setText(R.string.GUARDAR);
                    break;
                case HEADER_BUTTON_EDITAR:
                    button = activity.inflate(R.layout.m__text_button, activity.getRightSideContainer());
                    ((TextView) button).setText(R.string.EDITAR);
                    break;
            }
            // Null only when the type code matched no case.
            if (button != null) {
                // The tag is the boxed type code; getHeaderButton compares its string form, e.g.
                // BACK is tagged 4 and matches "4".
                button.setTag(b.getType());
                button.setOnClickListener(b.getListener());
            }
        }
    }

    /**
     * Returns the first child whose tag string equals the code's string, searching the right
     * container before the left, so a code present on both sides returns the right one; returns
     * null when neither matches.
     */
    public static View getHeaderButton(final AppActivity ba, final Integer button){

        int i = 0;
        View view;

        for (i = 0; i < ba.getRightSideContainer().getChildCount(); i++) {
            view = ba.getRightSideContainer().getChildAt(i);
            if(view.getTag().toString().equals(""+button)){
                return view;
            }
        }

        for(i = 0; i < ba.getLeftSideContainer().getChildCount(); i++){
            view = ba.getLeftSideContainer().getChildAt(i);
            if(view.getTag().toString().equals(""+button)){
                return view;
            }
        }

        return null;

    }

    /**
     * True if either container has at least one child, whether or not addHeaderButton added it.
     */
    public static Boolean containsButtons(final AppActivity ba){
        if((ba.getRightSideContainer().getChildCount() == 0) && (ba.getLeftSideContainer().getChildCount() == 0)){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Adds a left-side back image button whose click calls onBackPressed.
     */
    public static void addBackButton(AppActivity activity) {
        addHeaderButton(activity, new Button(HEADER_BUTTON_BACK));
    }

    public static void addCancelButton(AppActivity activity) {
        addHeaderButton(activity, new Button(HEADER_BUTTON_CANCEL));
    }

}
