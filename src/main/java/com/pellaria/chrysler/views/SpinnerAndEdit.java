/*
 * Combines a Spinner (child 0) and an EditField (child 1) into one ID-type-plus-number input. On
 * attach it fills the spinner from R.array.spinner, applies a selection stored earlier by
 * setItemToSelect, and after the first layout sizes the spinner to 40% and the edit to 60% of the
 * width, both at the taller of their heights. The getters translate between displayed labels and
 * the codes "company_id", "person_id" and "immigration_card", and the validators show toasts
 * through the host AppActivity.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;

public class SpinnerAndEdit extends RelativeLayout{
	private Spinner mSpinner;
	private EditField mEdit;
	private ArrayAdapter<CharSequence> mAdapter;
	private String[] mInputs;
	private String mSpinnerItemToSelect;
	
	public SpinnerAndEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SpinnerAndEdit(Context context) {
		super(context);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(! isInEditMode()) {
			mSpinner = (Spinner)this.getChildAt(0);
			mEdit = (EditField)this.getChildAt(1);
			mInputs = getContext().getResources().getStringArray(R.array.spinner);
			
			mAdapter = ArrayAdapter.createFromResource(
					this.getContext(),
					R.array.spinner,
					R.layout.pair_input_left);
			mAdapter.setDropDownViewResource(R.layout.pair_input_item);
			mSpinner.setAdapter(mAdapter);
			// setItemToSelect is read only here, so it must be called before the view is attached;
			// the code is turned back into its label to find the adapter position.
			if (mSpinnerItemToSelect != null) {
				String valueForSelect = this.getReverseSpinnerValue(mSpinnerItemToSelect);
				int positionToSelect = mAdapter.getPosition(valueForSelect);
				mSpinner.setSelection(positionToSelect);
			}
			
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so the sizing runs once; e.g. width 500 gives
					// 200 and 300, and heights 48 and 40 both become 48.
					if(getViewTreeObserver().isAlive()) {
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
			        
					mSpinner.getLayoutParams().width = (int) (getMeasuredWidth() * 0.4);
			        mEdit.getLayoutParams().width =  (int) (getMeasuredWidth() * 0.6);
			        
			        int spinnerHeight = mSpinner.getMeasuredHeight();
			        int editHeight = mEdit.getMeasuredHeight();
			        
			        if (spinnerHeight > editHeight) {
			        	mEdit.getLayoutParams().height = spinnerHeight;
			        	mSpinner.getLayoutParams().height = spinnerHeight;
			        } else {
			        	mEdit.getLayoutParams().height = editHeight;
			        	mSpinner.getLayoutParams().height = editHeight;
			        }
				}
			});
		}
	}
	
	public String getPairEditValue() {
		return mEdit.getText().toString();
	}
	
	/**
	 * Unlike the other accessors, this works before attach by fetching child 1 itself.
	 */
	public EditField getEditView() {
		if(mEdit == null) {
			mEdit = (EditField)this.getChildAt(1);
		}
		return mEdit;
	}
	
	public String getPairSpinnerValue() {
		Object item = mSpinner.getSelectedItem();
		// No selection yields ""; a label matching neither string resource maps to
		// "immigration_card".
		return (item == null) ? "" :
			item.toString().equals(getResources().getString(R.string.nit_empresa)) ? "company_id" :
				item.toString().equals(getResources().getString(R.string.cedula_de_ciudadania)) ? "person_id" :
					"immigration_card";
	}
	
	public String getReverseSpinnerValue(String id_type) {
		mInputs = getContext().getResources().getStringArray(R.array.spinner);
		// Maps back by array index; any code other than the first two picks the third entry, so
		// the array needs at least three items.
		return (id_type.equals("company_id")) ? mInputs[0] : 
			(id_type.equals("person_id")) ? mInputs[1] : mInputs[2];
	}
	
	public Boolean validateSelectedType(int toastTextID) {
		if (this.getPairSpinnerValue().equals("")) {
			((AppActivity) getContext()).showToast(
					getResources().getString(toastTextID)
			);
			return false;
		} else {
			return true;
		}
	}
	
	public Boolean validateEditText(int toastTextID) {
		if (this.getPairEditValue().equals("")) {
			((AppActivity) getContext()).showToast(
					getResources().getString(toastTextID)
			);
			return false;
		} else {
			return true;
		}
	}
	
	public void setValidEditField(Boolean valid) {
		mEdit.setValid(valid);
	}

	public void setItemToSelect(String id_type) {
		mSpinnerItemToSelect = id_type;
	}
}
