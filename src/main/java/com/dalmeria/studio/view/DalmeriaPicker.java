/*
 * Opens date, time, or combined date-time dialogs seeded from the text already in a TextView, and
 * writes the chosen value back into that view. Each show method parses the current text with the
 * requested SimpleDateFormat pattern. On a ParseException, including empty text or a pattern
 * mismatch, it falls back to the Calendar captured when this picker was constructed. The chosen
 * values are built into a string in a fixed internal pattern and stored under "time" in a Record.
 * That pattern and the requested pattern are then passed to Record.formatDateCustom. setTheme
 * returns this, so it can be chained before a show call.
 */
package com.dalmeria.studio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.data.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DalmeriaPicker {

    Date date;
    Activity mContext;
    private final TextView mTargetElement;
    private String mTargetElementText;
    SimpleDateFormat dateFormat;
    
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    
    private String mTimePickerFormat;
    private String mDatePickerFormat;
    int mTheme = 0;
    
    /**
     * mYear through mMinute hold the last values used by the single date and time dialogs. The
     * _date_time fields serve the combined dialog.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    private int mHour;
    private int mMinute;
    /**
     * When non-zero, this overrides the parsed year the next time the combined dialog opens. It is
     * set through setYear_date_time and by pressing "Set".
     */
    private int mYear_date_time = 0;
    private int mMonth_date_time = 0;
    private int mDay_date_time = 0;
    private int mHour_date_time;
    private int mMinute_date_time;
    
    /**
     * Captured once at construction, so every fallback uses that moment, not the time the dialog
     * is shown.
     */
    final Calendar c = Calendar.getInstance();
    
    
    protected static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    protected static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    /**
     * Builds "yyyy-MM-dd HH:mm:ss", the default pattern for the combined dialog's output.
     */
    protected static final String DEFAULT_DATE_TIME_FORMAT = DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT;
    /**
     * DATE_TIME_FORMAT, DATE_FORMAT and TIME_FORMAT_SHORT describe the strings the listeners
     * build, not the text shown to the user.
     */
    protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    protected static final String TIME_FORMAT = "hh:mm a";
    protected static final String TIME_FORMAT_SHORT = "HH:mm";

    protected static final String DATE_FORMAT = "dd-MM-yyyy";
    
    Locale locale = Locale.US;
    
    public DalmeriaPicker(Activity context, TextView targetElement) {
        mContext = context;
        mTargetElement = targetElement;
    }

    public void showDatePicker() {
        showDatePicker(DEFAULT_DATE_FORMAT);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void showDatePicker(String format) {

        mTargetElementText = mTargetElement.getText().toString();
        mDatePicker = new DatePicker(mContext);
        mDatePickerFormat = format;
        
        DatePickerDialog datePicker;
        
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, this.locale);
            date = sdf.parse(mTargetElementText);

            
            // Date.getYear counts from 1900, so 1900 is added back. getMonth is already
            // zero-based, as DatePickerDialog expects.
            datePicker = new DatePickerDialog(mContext, mTheme, datePickerListener, mYear = (date.getYear() + 1900), mMonth = date.getMonth(), mDay = date.getDate());
        } catch (ParseException e) {
 
        	mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

            datePicker = new DatePickerDialog(mContext, mTheme, datePickerListener, mYear, mMonth, mDay);
        }
        
        datePicker.show();
    }

    public void showTimePicker() {
        showTimePicker(TIME_FORMAT);
    }

    public void showTimePicker(String format) {

        mTargetElementText = mTargetElement.getText().toString();
        mTimePicker = new TimePicker(mContext);
        mTimePickerFormat = format;
        TimePickerDialog timePicker;
    	// The default TIME_FORMAT "hh:mm a" with Locale.US expects text like "07:30 PM". getHours
    	// then gives 19, matching the dialog's 24-hour mode set by the final true.
    	dateFormat = new SimpleDateFormat(format, this.locale);

        try {
            date = dateFormat.parse(mTargetElementText);

            timePicker = new TimePickerDialog(mContext, mTheme, timePickerListener, mHour = date.getHours(), mMinute = date.getMinutes(), true);
        } catch (ParseException e) {

            
            mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			
			mTimePicker.setCurrentHour(mHour);
			mTimePicker.setCurrentMinute(mMinute);
            
            timePicker = new TimePickerDialog(mContext, mTheme, timePickerListener, mHour, mMinute, true);
        }
        
        timePicker.show();
    }

    public void showDateTimePicker() {
        showDateTimePicker(DEFAULT_DATE_TIME_FORMAT);
    }

    public void showDateTimePicker(final String format) {
        final DalmeriaPicker INSTANCE = this;
        
        mTargetElementText = mTargetElement.getText().toString();
        dateFormat = new SimpleDateFormat(format, this.locale);
        mDatePicker = new DatePicker(mContext);
        mTimePicker = new TimePicker(mContext);
        mTimePicker.setIs24HourView(true);

        try {
            date = dateFormat.parse(mTargetElementText);
            
            // A year preset through setYear_date_time wins over the parsed year, while month and
            // day always come from the text.
            mDatePicker.init(
            		mYear_date_time = mYear_date_time != 0 ? mYear_date_time : date.getYear() + 1900, 
            		mMonth_date_time = date.getMonth(), 
            		mDay_date_time = date.getDate(), 
            		null
        		);
      
        	
            mTimePicker.setCurrentHour(date.getHours());
            mTimePicker.setCurrentMinute(date.getMinutes());
            
        } catch (ParseException e) {
        	
            mYear_date_time = c.get(Calendar.YEAR);
			mMonth_date_time = c.get(Calendar.MONTH);
			mDay_date_time = c.get(Calendar.DAY_OF_MONTH);
        	mHour_date_time = c.get(Calendar.HOUR_OF_DAY);
			mMinute_date_time = c.get(Calendar.MINUTE);
        	
			mDatePicker.init(mYear_date_time, mMonth_date_time, mDay_date_time, null);
			mTimePicker.setCurrentHour(mHour_date_time);
			mTimePicker.setCurrentMinute(mMinute_date_time);
			
        }

        final LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);

        container.addView(mDatePicker);
        container.addView(mTimePicker);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(container);
        builder.setTitle("Set Date and Time");
        builder.setPositiveButton("Set",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	INSTANCE.mYear_date_time = mDatePicker.getYear();
                		INSTANCE.mMonth_date_time = mDatePicker.getMonth() + 1; // DatePicker months are zero-based
                		INSTANCE.mDay_date_time = mDatePicker.getDayOfMonth();
                		
                		INSTANCE.mHour_date_time = mTimePicker.getCurrentHour();
                		INSTANCE.mMinute_date_time = mTimePicker.getCurrentMinute();
                        
                    	// Parts are not zero-padded, so minute 7 appears as "7", not "07"; the
                    	// string follows the layout of DATE_TIME_FORMAT.
                    	Record record = new Record("time", INSTANCE.mYear_date_time +"-"+ INSTANCE.mMonth_date_time +"-"+
                                INSTANCE.mDay_date_time +" "+ INSTANCE.mHour_date_time +":"+ INSTANCE.mMinute_date_time +" ");
                        mTargetElement.setText(record.formatDateCustom("time", DATE_TIME_FORMAT, format, locale));

                    }
                });
        // "Clear" empties the target view instead of only dismissing the dialog.
        builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTargetElement.setText("");
            }
        });

        builder.show();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener
        = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int selectedYear,
                int selectedMonth, int selectedDay) {
            mYear = selectedYear;
            mMonth = selectedMonth;
            mDay = selectedDay;
            
            // Month is shifted to one-based so the day-month-year string follows DATE_FORMAT. The
            // displayed text is then read back from the record, not taken from the
            // formatDateCustom return value.
            final Record record = new Record("time", mDay +"-"+ (mMonth + 1) +"-"+ mYear +" ");
            record.formatDateCustom("time", DATE_FORMAT, mDatePickerFormat, locale);
            
            mTargetElement.setText(record.get("time"));
            
        }
    };

    private final TimePickerDialog.OnTimeSetListener timePickerListener
        = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;

            	// Builds hour:minute to follow TIME_FORMAT_SHORT before converting it into the
            	// format passed to showTimePicker.
            	Record record = new Record("time", mHour +":"+ mMinute +" ");
                mTargetElement.setText(record.formatDateCustom("time", TIME_FORMAT_SHORT, mTimePickerFormat, locale));
            }
        };

    public int getYear_date_time() {
        return mYear_date_time;
    }

    public void setYear_date_time(int year) {
        this.mYear_date_time = year;
    }

    public DalmeriaPicker setTheme(int mTheme) {
        this.mTheme = mTheme;
        return this;
    }
}
