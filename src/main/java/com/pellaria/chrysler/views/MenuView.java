/*
 * A slide-out side menu. Once attached to an AppActivity, it looks up its own entry buttons plus
 * the host's overlay and horizontal main scroll, and sizes itself to 60% of the screen width. Each
 * entry is wired to launch an activity with a named action. The entry matching the current action
 * shows its active icon and gets no click listener. toggle slides the main scroll between the menu
 * and the content and shows or hides the overlay. checkIfCityChanged compares the selected city
 * with the one captured at attach.
 */
package com.pellaria.chrysler.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.axxa.AxxaActivity;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.carworkshops.CarworkshopsActivity;
import com.pellaria.chrysler.dialog.CarRevisionDialog;
import com.pellaria.chrysler.dialog.ConfirmDialog;
import com.pellaria.chrysler.garantia.GarantiaActivity;
import com.pellaria.chrysler.map.MapActivity;
import com.pellaria.chrysler.start.StartActivity;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuView extends ScrollView
{
	private AppActivity mActivity;
	private ViewGroup mMenu;
	private View mBtnLogout;
	/**
	 * Overlay from the host layout. It is visible only while the menu is open, and tapping it
	 * closes the menu.
	 */
	private View mMenuOverlay;
	private ImageView mBtnMenu;
	/**
	 * Position 0 means the menu is shown and position 1 means the content is shown, as toggle
	 * relies on.
	 */
	private LockingHorizontalScrollView mMainScroll;
	private int defaultCityID = 0;
	
	   //////////////
	  // Elements //
	//////////////
	
	private TextView mBtnFriendProfile;
	private TextView mBtnMyProfile;
	private TextView mBtnHome;
	private TextView mBtnNearMe;
	private TextView mBtnFallowing;
	private TextView mBtnFavorits;
	private TextView mBtnChangeCity;
	private TextView mBtnCarworkshops;
	private TextView mBtnTerminosYCondiciones;
	private TextView mBtnAllBenefits;
	private TextView mBtnGarantia;
	private TextView mBtnAxxa;
	
	public MenuView(Context context) 
	{
		super(context);
	}

	public MenuView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if(getContext() instanceof AppActivity)
		{
			mActivity 		= (AppActivity) getContext();
			// mMenu is this view, so the entry lookups search only the menu's own subtree. The
			// overlay and main scroll are looked up in the whole activity layout.
			mMenu 			= this;
			
			mMenuOverlay 					= mActivity.findViewById(R.id.content_overlay);
			
			mBtnHome 						= (TextView) mMenu.findViewById(R.id.btn_menu_home);
			mBtnFriendProfile 				= (TextView) mMenu.findViewById(R.id.btn_menu_friend_profile);
			// The friend-profile entry is hidden, and listeners() never wires it.
			mBtnFriendProfile.setVisibility(View.GONE);
			mBtnNearMe 						= (TextView) mMenu.findViewById(R.id.btn_menu_near_me);
			mBtnFallowing 					= (TextView) mMenu.findViewById(R.id.btn_menu_fallowing);
			mBtnChangeCity 					= (TextView) mMenu.findViewById(R.id.btn_menu_change_city);
			mBtnFavorits 					= (TextView) mMenu.findViewById(R.id.btn_menu_favorits);
			mBtnMyProfile 					= (TextView) mMenu.findViewById(R.id.btn_menu_my_profile);
			mBtnCarworkshops 				= (TextView) mMenu.findViewById(R.id.btn_menu_carworkshops);
			mBtnTerminosYCondiciones 		= (TextView) mMenu.findViewById(R.id.btn_menu_terminos_y_condiciones);
			mBtnAllBenefits					= (TextView) mMenu.findViewById(R.id.btn_menu_all_benefits);
			mBtnLogout 						= mMenu.findViewById(R.id.btn_menu_logout);
			mBtnGarantia 					= (TextView) mMenu.findViewById(R.id.btn_menu_garantia);
			mBtnAxxa 						= (TextView) mMenu.findViewById(R.id.btn_menu_axxa);
			mMainScroll 					= (LockingHorizontalScrollView) mActivity.findViewById(R.id.main_scroll);
			// Start in the closed state, position 1.
			mMainScroll.setPosition(1);
			// Only when this first child of the left-side container is an ImageView are the width
			// set and the listeners wired. toggle changes this image, so it depends on that branch
			// having run.
			View mMenu_button = mActivity.getLeftSideContainer().getChildAt(0);
			if(mMenu_button instanceof ImageView)
			{
				mBtnMenu = (ImageView) mMenu_button;
				
				// The cast truncates the result. For example, a 1080-pixel-wide screen gives a
				// menu width of 648.
				mMenu.getLayoutParams().width = (int)(ImageRecord.getScreenWidth(mActivity) * 0.6);
				
				listeners();
			}
			
			// The city at attach time is kept so checkIfCityChanged() can tell whether the
			// selection changed later.
			defaultCityID = User.getUserSelectedCityID(mActivity);
			mBtnChangeCity.setText(mActivity.withSelectedCity(R.string.ESTAS_EN_));
		}
	}
	
	
	
	@SuppressLint("InlinedApi")
	private void listeners()
	{
		// Each call below marks one entry active when its action array contains the current
		// action. An array can hold several actions, though each here has one.
		String action = mActivity.getAction();
			
		setMenuItemAction(action, new String[] { "Dashboard" },
				mBtnHome, mBtnHome_List, R.drawable.menu_ic_home, R.drawable.menu_ic_home_active);
		
		setMenuItemAction(action, new String[] { "Index" },
				mBtnCarworkshops, mBtnCarworkshops_List, R.drawable.menu_ic_workshop, R.drawable.menu_ic_workshop_active);
		
		setMenuItemAction(action, new String[] { "NearAllCategories" },
				mBtnNearMe, mBtnNearMe_List, R.drawable.menu_ic_map, R.drawable.menu_ic_map_active);
		
		setMenuItemAction(action, new String[] { "AllCategories" },
				mBtnAllBenefits, mBtnAllBenefits_List, R.drawable.menu_ic_maps, R.drawable.menu_ic_maps_active);
		
		setMenuItemAction(action, new String[] { "Profile" },
				mBtnMyProfile, mBtnMyProfile_List, R.drawable.menu_ic_user, R.drawable.menu_ic_user_active);
		
		setMenuItemAction(action, new String[] { "Fallowing" },
				mBtnFallowing, mBtnFallowing_List, R.drawable.menu_ic_categories, R.drawable.menu_ic_categories_active);
		
		setMenuItemAction(action, new String[] { "Favorites" },
				mBtnFavorits, mBtnFavorits_List, R.drawable.menu_ic_favorites, R.drawable.menu_ic_favorites_active);
		
		setMenuItemAction(action, new String[] { "ChangeCity" },
				mBtnChangeCity, mBtnChangeCity_List, R.drawable.menu_ic_location, R.drawable.menu_ic_location_active);
		
		setMenuItemAction(action, new String[] { "TermsAndConditions" },
				mBtnTerminosYCondiciones, mBtnTerminosYCondiciones_List, R.drawable.menu_ic_info, R.drawable.menu_ic_info_active);
		
		setMenuItemAction(action, new String[] { "Garantia" },
				mBtnGarantia, mBtnGarantia_List, R.drawable.menu_ic_guarantee_inactive, R.drawable.menu_ic_guarantee_active);
		
		setMenuItemAction(action, new String[] { "Axxa" },
				mBtnAxxa, mBtnAxxa_List, R.drawable.menu_ic_axa_inactive, R.drawable.menu_ic_axa_active);
		
		mBtnLogout.setVisibility(View.VISIBLE);
		// The server logout runs in the background through PleaseWait. The local logout and the
		// switch to the login screen happen only in onSuccess.
		mBtnLogout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				new PleaseWait<Record>(mActivity, true) 
				{
					@Override
					public Record doInBackground() throws Exception
					{
						return API.logout(mActivity);
					}
					
					@Override
					public void onSuccess(Record result)
					{
						logout(mActivity);
					}
				};
			}
		});
		
		mMenuOverlay.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				toggle(false);
			}
		});
	}
	
	/**
	 * context must be an AppActivity. The local session is cleared first, then the Login action
	 * starts with NEW_TASK and CLEAR_TASK. Those flags discard the existing task, so Back cannot
	 * return to logged-in screens.
	 */
	public static void logout(final Context context)
	{
		User.logout(context);
		((AppActivity) context).triggerAction(new DalmeriaActivity.OnIntentCreatedListener()
		{
			@Override
			public void onIntentCreated(Intent intent)
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}, AccountActivity.class, "Login");
	}
	
	/**
	 * Each listener below starts its action and then calls toggle(false) to close the menu. The
	 * exception is Home, which restarts the task instead.
	 */
	View.OnClickListener mBtnNearMe_List = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			mActivity.triggerAction(MapActivity.class, "NearAllCategories");
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnFallowing_List = new OnClickListener() 
	{		
		@Override
		public void onClick(View v)
		{
			mActivity.triggerAction(StartActivity.class, "Fallowing");
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnChangeCity_List = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			mActivity.triggerAction(StartActivity.class, "ChangeCity");
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnFavorits_List = new OnClickListener()
	{	
		@Override
		public void onClick(View v) 
		{
			mActivity.triggerAction(BenefitsActivity.class, "Favorites");
			toggle(false);
		}
	};
	
	/**
	 * Dashboard is started as a fresh cleared task, and the menu is not toggled.
	 */
	View.OnClickListener mBtnHome_List = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			mActivity.triggerAction(new DalmeriaActivity.OnIntentCreatedListener()
			{
				@Override
				public void onIntentCreated(Intent intent)
				{
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			}, StartActivity.class, "Dashboard");
		}
	};
	
	View.OnClickListener mBtnMyProfile_List = new OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			mActivity.triggerAction(AccountActivity.class, "Profile", AccountActivity.ACCOUNT_MY);
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnCarworkshops_List = new OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			mActivity.triggerAction(CarworkshopsActivity.class, "Index");
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnTerminosYCondiciones_List = new OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			mActivity.triggerAction(StartActivity.class, "TermsAndConditions");
			toggle(false);
		}
	};
	
	View.OnClickListener mBtnAllBenefits_List = new OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			mActivity.triggerAction(BenefitsActivity.class, "AllCategories");
			toggle(false);
		}
	};
	
	/**
	 * Loads the profile's vehicles in the background. With none, a toast is shown. With several, a
	 * chooser dialog opens and the menu is kept open. With one that has no revisions, a confirm
	 * dialog offers to restart the Dashboard. With one that has revisions, GarantiaActivity opens
	 * with that vehicle's id and revisions.
	 */
	View.OnClickListener mBtnGarantia_List = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			new PleaseWait<RecordSet>(mActivity, true) {

				@Override
				public RecordSet doInBackground() throws Exception 
				{
					return API.profile(mActivity).getRecordSet("vehicles");
				}
				
				@Override
				public void onSuccess(RecordSet result) 
				{
					if(result.size() == 0)
						mActivity.showToast(R.string.you_do_not_have_vehicles);
					
					else
					{
						if(result.size() > 1)
						{
							new CarRevisionDialog(mActivity, result);
						    // toggle(true) asks for the open state. It changes nothing and returns
						    // false if the menu is already open.
						    toggle(true);
						}
							
						else
						{
							if(result.get(0).getRecordSet("revisions").size() == 0)
							{
							    new ConfirmDialog(mActivity, R.string.informacion_mostarda, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										mActivity.triggerAction(new DalmeriaActivity.OnIntentCreatedListener()
										{
											@Override
											public void onIntentCreated(Intent intent)
											{
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											}
										}, StartActivity.class, "Dashboard");
										
									}
								}, R.string.ok);
							}
								
							
							else
							{
							    mActivity.triggerAction(GarantiaActivity.class, "Garantia", result.get(0).getInt("id"), result.get(0).getRecordSet("revisions"));	
							    toggle(false);
							}
						}
					}
				}
			};
		}
	};
	
	View.OnClickListener mBtnAxxa_List = new OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			mActivity.triggerAction(AxxaActivity.class, "Axxa");
			toggle(false);
		}
	};
	
	/**
	 * The active entry gets no listener, so tapping the screen already shown does nothing. The
	 * icon goes in the left drawable slot.
	 */
	private void setMenuItemAction(String action, String[] actions,
			TextView button, OnClickListener listener, int defaultResourceID, int activeResourceID)
	{
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(actions));
		
		if(list.contains(action))
			button.setCompoundDrawablesWithIntrinsicBounds(activeResourceID, 0, 0, 0);
		else
		{
			button.setCompoundDrawablesWithIntrinsicBounds(defaultResourceID, 0, 0, 0);
			button.setOnClickListener(listener);
		}
	}
	
	/**
	 * Returns true only when the state actually changes. Tracing a null animate from position 1:
	 * animate becomes true, (1 == 0) == true is false, so the method continues and opens the menu.
	 */
	public Boolean toggle(Boolean animate)
	{		
		// A null animate param tells us we should tie the animation to the current state
		// of the menu.
		if(animate == null)
			animate = (mMainScroll.getPosition() == 1);
		
		// Nothing to do.
		if (mMainScroll.getPosition() == 0 == animate)
			return false;
		
		// The overlay's visibility is set before the animation runs in either direction.
		mMenuOverlay.setVisibility(animate ? View.VISIBLE : View.GONE);
		
		if (animate)
		{
			// Toggling in.
			mBtnMenu.setImageResource(R.drawable.ic_menu_active);
			
			mMainScroll.scrollLeft();

			mActivity.animateIn(mMenuOverlay, R.anim.menu_overlay_in);
		}

		else
		{
			// Toggling out.
			mBtnMenu.setImageResource(R.drawable.ic_menu_inactive);

			mMainScroll.scrollRight();

			mActivity.animateOut(mMenuOverlay, R.anim.menu_overlay_out);
		}
		
		return true;
	}
	
	/**
	 * Gives false before attach, because mActivity is still null. Otherwise it gives true only on
	 * the Dashboard action when the selected city differs from the one stored when the menu
	 * attached.
	 */
	public Boolean checkIfCityChanged()
	{
		return 
				mActivity != null && mActivity.getAction() != null && defaultCityID != User.getUserSelectedCityID(mActivity) && mActivity.getAction().equals("Dashboard")
				? true
				: false;
	}
}
