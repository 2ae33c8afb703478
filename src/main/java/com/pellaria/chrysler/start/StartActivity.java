package com.pellaria.chrysler.start;

import android.view.View;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.SplashActivity;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.map.MapActivity;
import com.dalmeria.studio.data.SharedStorage;

/**
 * Builds the main screens: the dashboard, the terms page, the city picker and the
 * followed-categories editor, each as a layout plus header buttons. The dashboard opens the
 * instructions and the intro splash when their stored flags say they have not been shown yet. Its
 * header buttons start the benefit search and the near-me map. The city picker's save button asks
 * its ChangeCityFrag to store the chosen city and then resets the application.
 */
public class StartActivity extends AppActivity {
    public void __Dashboard() {
        // Opens the instructions until InstructionsActivity sets "instructions_shown" on reaching
        // its last page.
        if ( !SharedStorage.getBoolean(this, "instructions_shown", false) ) {
            triggerAction(InstructionsActivity.class, "Instructions");
        }
        
        if ( isFirstTimeStarted() ) {
            triggerAction(SplashActivity.class, "Intro");
            // Cleared right after launching the intro, so the splash runs on the first start only.
            setIsFirstTimeStarted(false);
        }
        
        resetConfirmExitTextSet();
        // Back on the dashboard asks for confirmation before exiting.
        requestExitConfirmation(R.string.back_for_exit);
                
        // The title is followed by the selected city, as the menu shows it.
        setContentView(withSelectedCity(R.string.HOY_EN_), R.layout.start__index);
        
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU, getMenuListener()),
                        new HeaderBH.Button(HeaderBH.HEADER_BUTTON_SEARCH, new View.OnClickListener(){
                            public void onClick(View view) {
                                triggerAction(BenefitsActivity.class, "AllCategories");
                            }
                        }),
                        new HeaderBH.Button(HeaderBH.HEADER_BUTTON_AROUND_ME, new View.OnClickListener(){
                            public void onClick(View view) {
                                // The around-me button opens MapActivity's near-me screen, which
                                // embeds NearMeFrag.
                                triggerAction(MapActivity.class, "NearAllCategories");                                    
                            }
                        })
        );
        showView(R.id.footer_container);
    }
        
    public void __TermsAndConditions() {
        setContentView(R.string.TERMINOS_Y_CONDICIONES, R.layout.terms_and_conditions);        
        // Only a back button is added, and the line beside the header's right side is hidden.
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_BACK));
        findViewById(R.id.header_right_line).setVisibility(View.GONE);
    }
        
    public void __ChangeCity() {
        setContentView(R.string.CAMBIAR_CIUDAD, R.layout.city__index);        
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_BACK),
                        new HeaderBH.Button(HeaderBH.HEADER_BUTTON_GUARDAR, new View.OnClickListener(){
                            public void onClick(View view) {
                                ((ChangeCityFrag) getFragmentLayout(R.id.frag_city).getFragment()).activate();
                                
                                // The reset follows activate(), so the new city is already stored
                                // when the application restarts.
                                resetApplication(true);
                            }
                        })
        );        
    }
    
    public void __Fallowing() {
        setContentView(R.string.CATEGORIAS_QUE_SIGO, R.layout.fallowing__index);
        // No save button is needed here: FallowingFrag saves the selection itself when it pauses.
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU, getMenuListener()));       
        findViewById(R.id.header_right_line).setVisibility(View.GONE);
    }
}
