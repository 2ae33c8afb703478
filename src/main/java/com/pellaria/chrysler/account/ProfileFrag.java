/*
 * Shows an account profile. The profile record is fetched in the background, then onSuccess wires
 * the register, edit, emergency and insurance buttons and copies profile and emergency-contact
 * fields into keys that the layout is filled from. When the profile has vehicles, only one is
 * shown at a time: mVehicleIndex picks it, the arrow buttons move it, and showVehicle wraps the
 * index, copies that vehicle's fields onto the same profile record and reloads the car picture.
 * The edit and emergency buttons and the profile display are set up only when mIsMyProfile is
 * true; getData can set that flag along with a vehicle id to open first.
 */
package com.pellaria.chrysler.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.dialog.ConfirmDialog;
import com.pellaria.chrysler.dialog.InsuranceCompaniesDialog;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class ProfileFrag extends LoadingFragment<Record, AccountActivity> {
	
	private RecordSet mCompanies;
	private Record mDefaultVehicle;
	/**
	 * Defaults to true, so the full profile is built unless getData passes false.
	 */
	private Boolean mIsMyProfile = true;
	/**
	 * Zero means no particular vehicle was requested, so the vehicle at mVehicleIndex is shown.
	 */
	private int mVehicleId;
	/**
	 * Position in mVehicles of the vehicle on screen; the arrows can push it negative or past the
	 * end, because showVehicle wraps it.
	 */
	private int mVehicleIndex = 0;
	private RecordSet mVehicles;
	private ImageView mImgCar;
	private View mImgCarPreloader;
	private Record mProfile;
	/**
	 * Placeholder written in place of an empty alert date.
	 */
	private final static String mEmpty = "/";
	
	/**
	 * Sets whether the full profile view is built and which vehicle id to open on; unboxing
	 * pVehicle_id throws if it is null.
	 */
	public void getData( Boolean pIsMyProfile, Integer pVehicle_id ) {
		mIsMyProfile = pIsMyProfile;
		mVehicleId = pVehicle_id;
	}
	
	@Override
	public int defineLayout() {
		return R.layout.account__profile_frag;
	}
	
	@Override
	public Record doInBackground() throws Exception {
		return API.profile( getAppActivity() );
	}
	
	@Override
	public void onSuccess( final Record pProfile ) {
		mProfile = pProfile;
		mProfile.debug();
		// Kept in a field because the call button set up in showProfile opens the insurance dialog
		// with it.
		mCompanies = mProfile.getRecordSet( "insurance_companies" );
		
		// Looked up before showProfile runs, because loadImage, reached through showVehicle,
		// animates these two views.
		mImgCar = (ImageView)findViewById( R.id.profile_car_image );
		mImgCarPreloader = findViewById( R.id.image_preloader );
		
		getView().findViewById( R.id.profile_btn_agregar ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// Opens the register web address from a string resource with whatever app handles
				// ACTION_VIEW.
				Intent vIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( getAppActivity().getString( R.string.webiste_register ) ) );
				startActivity( vIntent );
			}
		} );
		
		if( mIsMyProfile ) {
			HeaderBH.addHeaderButton( getAppActivity(), new HeaderBH.Button( HeaderBH.HEADER_BUTTON_EDITAR, new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Hands the loaded profile record to the activity's EditProfile action.
					getAppActivity().triggerAction( AccountActivity.class, "EditProfile", pProfile );
				}
			}));
			
			// Builds full_name from the uppercased first and last names, e.g. ana and ruiz become
			// ANA RUIZ.
			pProfile.put( "full_name", pProfile.get( "first_name" ).toUpperCase() + " " + pProfile.get( "last_name" ).toUpperCase() );
			
			// Must be set before showProfile, which reads its size to choose between the
			// vehicle-less layout and showVehicle.
			mVehicles = pProfile.getRecordSet( "vehicles" );
			showProfile( pProfile );
			
			getView().findViewById( R.id.profile_enviar_mensaje ).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Nothing is sent until the user accepts the dialog; only then does PleaseWait
					// call send_emergency in doInBackground and pick a toast from
					// response.success.
					ConfirmDialog vConfirmDialog = new ConfirmDialog( getAppActivity(), R.string.hemos_enviado_tu_ubicaci_n_a_tu_contacto_de_emergencia, new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							new PleaseWait<Record>( getAppActivity(), true ) {
								
								@Override
								public Record doInBackground() throws Exception {
									return API.send_emergency( ProfileFrag.this.getAppActivity() );
								}
								
								@Override
								public void onSuccess( Record pResult ) {
									if( pResult.getRecord( "response" ).getBool( "success" ) ) {
										ProfileFrag.this.getAppActivity().showToast( R.string.emergency_message_has_been_sent_ );
									} else {
										ProfileFrag.this.getAppActivity().showToast( R.string.send_emergency_message_failed_something_went_wrong );
									}
								}
							};
						}
					}, R.string.ACEPTAR );
				}
			} );
		}
	}
	
	private void showProfile( final Record pProfile ) {
		pProfile.debug();
		// Derives display keys on the profile record: the id type's display name followed by the
		// id value, and the emergency contact's name, email and phone flattened to top-level keys.
		pProfile.put( "type_and_number", getAppActivity().getTypeOfIdName( pProfile.get( "id_type" ) ) + " " + pProfile.get( "id_value" ) );
		pProfile.put( "name", pProfile.getRecord( "emergency" ).get( "name" ) );
		pProfile.put( "email_friend", pProfile.getRecord( "emergency" ).get( "email" ) );
		pProfile.put( "phone", pProfile.getRecord( "emergency" ).get( "phone" ) );
		
		if( mVehicles.size() == 0 ) {
			// Without vehicles only the person and the emergency contact are shown.
			getView().findViewById( R.id.btn_manual ).setVisibility( View.GONE );
			getAppActivity().applyRecordOnLayout( pProfile, getView() );
		} else if( mVehicleId == 0 ) {
			showVehicle( pProfile, mVehicleIndex );
		} else {
			// Advances mVehicleIndex once for each non-matching vehicle before the match, so it
			// ends at the match's position; e.g. ids 5, 9, 12 with mVehicleId 12 show index 2.
			// Vehicles after the match are skipped.
			boolean vFound = false;
			for( Record vVehicle : mVehicles ) {
				if( !vFound ) {
					if( vVehicle.getInt( "id" ) == mVehicleId ) {
						showVehicle( pProfile, mVehicleIndex );
						vFound = true;
					} else {
						mVehicleIndex++;
					}
				}
			}
		}
		
		View vLeftArrow = getView().findViewById( R.id.left_arrow );
		View vRightArrow = getView().findViewById( R.id.right_arrow );
		// The arrows appear and get listeners only with more than one vehicle; each click moves
		// the index by one and leaves the wrapping to showVehicle.
		if( mVehicles.size() > 1 ) {
			vLeftArrow.setVisibility( View.VISIBLE );
			vRightArrow.setVisibility( View.VISIBLE );
			vLeftArrow.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					showVehicle( pProfile, --mVehicleIndex );
				}
			} );
			vRightArrow.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					showVehicle( pProfile, ++mVehicleIndex );
				}
			} );
		}
		
		// The call button opens the insurance companies dialog with the list kept from the
		// profile.
		getAppActivity().onClick( R.id.profile_btn_llmar, new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				new InsuranceCompaniesDialog( getAppActivity(), mCompanies );
			}
		} );
	}
	
	/**
	 * The parameter shadows the field and is stored first, so the arrows keep counting from the
	 * value passed in; callers reach here only with a non-empty vehicle list.
	 */
	private void showVehicle( Record profile, int mVehicleIndex ) {
		this.mVehicleIndex = mVehicleIndex;
		// Wrap the index into the vehicle list in both directions
		int vSize = mVehicles.size();
		// E.g. with 3 vehicles, index -1 gives (-1 % 3 + 3) % 3 = 2, the last vehicle, and index 4
		// gives 1; the added vSize is needed because Java's % keeps the sign of a negative index.
		mDefaultVehicle = mVehicles.get( ( ( this.mVehicleIndex % vSize ) + vSize ) % vSize );
		
		View vManual = getView().findViewById( R.id.btn_manual );
		// The manual button is hidden when the vehicle has no manual address; otherwise a confirm
		// dialog opens it in a browser, reading mDefaultVehicle at click time so it follows
		// whichever vehicle is then on screen.
		if( mDefaultVehicle.get( "manual" ).equals( "" ) ) {
			vManual.setVisibility( View.GONE );
		} else {
			vManual.setVisibility( View.VISIBLE );
			vManual.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					new ConfirmDialog( getAppActivity(), R.string.descargar_manual, new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( mDefaultVehicle.get( "manual" ) ) );
							startActivity( browserIntent );
						}
					}, R.string.ACEPTAR );
				}
			} );
		}
		
		View vRecallMessage = getView().findViewById( R.id.recall_message_container );
		if( mDefaultVehicle.get( "recall_message" ).equals( "" ) ) {
			vRecallMessage.setVisibility( View.GONE );
		} else {
			vRecallMessage.setVisibility( View.VISIBLE );
		}
		
		// Copies the shown vehicle's fields onto the shared profile record, overwriting the
		// previous vehicle's values under the same keys.
		profile.put( "manufacturer", mDefaultVehicle.get( "manufacturer" ) );
		profile.put( "type", mDefaultVehicle.get( "type" ) );
		profile.put( "model", mDefaultVehicle.get( "model" ) );
		profile.put( "vin", mDefaultVehicle.get( "vin" ) );
		profile.put( "picture", mDefaultVehicle.get( "picture" ) );
		profile.put( "plate_number", mDefaultVehicle.get( "plate_number" ) );
		profile.put( "policy_number", mDefaultVehicle.get( "policy_number" ) );
		profile.put( "policyholder_number", mDefaultVehicle.get( "policyholder_number" ) );
		profile.put( "recall_message", mDefaultVehicle.get( "recall_message" ) );
		// Empty alert dates are shown as the mEmpty placeholder instead of a blank.
		profile.put( "first_alert_date", mDefaultVehicle.get( "first_alert_date" ).equals( "" ) ? mEmpty : mDefaultVehicle.get( "first_alert_date" ) );
		profile.put( "second_alert_date", mDefaultVehicle.get( "second_alert_date" ).equals( "" ) ? mEmpty : mDefaultVehicle.get( "second_alert_date" ) );
		profile.put( "third_alert_date", mDefaultVehicle.get( "third_alert_date" ).equals( "" ) ? mEmpty : mDefaultVehicle.get( "third_alert_date" ) );
		profile.put( "vehicle_id", mDefaultVehicle.get( "id" ) );
		
		// policy_number_profile holds the policy label followed by the number in red.
		SpannableBuilder vStrBuilder = new SpannableBuilder();
		vStrBuilder.append( getAppActivity().getString( R.string.policy_number ) );
		vStrBuilder.append( mDefaultVehicle.get( "policy_number" ), new ForegroundColorSpan( getAppActivity().getResources().getColor( R.color.txt_color_red ) ) );
		profile.put( "policy_number_profile", vStrBuilder.toSpannable() );
		
		getAppActivity().applyRecordOnLayout( profile, getView() );
		// The picture is loaded after the layout update, with the preloader standing in for the
		// car image while it loads.
		loadImage( profile.get( "picture" ) );
	}
	
	private void loadImage( String pImage ) {
		final View vQrcode = getView().findViewById( R.id.img_qr_code );
		// Hides the current car image and shows the preloader before the new picture is requested.
		getAppActivity().animateOut( mImgCar, android.R.anim.fade_out, View.INVISIBLE );
		getAppActivity().animateIn( mImgCarPreloader, android.R.anim.fade_in );
		
		// The requested size comes from the screen width: on a 1080-pixel-wide screen, 1080 / 1.2
		// = 900 and 1080 / 2 = 540.
		ImageRecord vImage = new ImageRecord( pImage, (int)( ImageRecord.getScreenWidth( getAppActivity() ) / 1.2 ), ImageRecord.getScreenWidth( getAppActivity() ) / 2, false,
				"wrap" );
		vImage.setListener( new ImageRecord.Listener() {
			
			@Override
			public Drawable onImageLoad( ImageView pImage, Drawable pLoadedDrawable ) {
				// After a load, waits 500 ms, then fades the car image back in and the preloader
				// out; the drawable is returned unchanged.
				new Handler().postDelayed( new Runnable() {
					
					@Override
					public void run() {
						getAppActivity().animateIn( mImgCar, android.R.anim.fade_in );
						getAppActivity().animateOut( mImgCarPreloader, android.R.anim.fade_out );
					}
				}, 500 );
				return pLoadedDrawable;
			}
		} );
		vImage.showImage( mImgCar );
	}
}
