/*
 * Renders a record as a list row: a title line plus a smaller grey Roboto-medium subtitle, with a
 * coloured tag bitmap set as a compound drawable on one side. loadData chooses title, subtitle,
 * tag frame and side from the host AppActivity's action string, or from being inside
 * CarworkshopsActivity, and writes the styled text back into the record. The tag is the frame
 * drawn over the record's colour, optionally with benefit text printed on it; an icon may arrive
 * later and is composited onto it. mImage and mDrawablePosition are shared by loadData and
 * putImage, so a late icon is merged onto whatever tag mImage holds then.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.carworkshops.CarworkshopsActivity;
import com.pellaria.chrysler.fonted.CustomTypefaceSpan;
import com.pellaria.chrysler.fonted.TextViewOswald;
import com.pellaria.chrysler.fonted.TextViewRobotoMedium;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class SpannedListItem extends TextViewOswald {
	/* POSITION */
	private static final int POSITION_NONE = -1;
	private static final int POSITION_LEFT = 0;
	private static final int POSITION_TOP = 1;
	private static final int POSITION_RIGHT = 2;
	private static final int POSITION_BOTTOM = 3;

	/**
	 * Side of the text the tag goes on, one of the POSITION_ constants; every branch of loadData
	 * sets it and putImage reads it, where POSITION_NONE matches no case.
	 */
	private int mDrawablePosition = 0;
	/**
	 * Last tag bitmap built by loadData; putImage uses it as the base when compositing an icon
	 * that arrives later.
	 */
	Bitmap mImage = null;
	// The record shown now; an icon that arrives for an earlier record is dropped.
	private Record mData = null;

	public SpannedListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpannedListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpannedListItem(Context context) {
		super(context);
	}

	/**
	 * Expects the context to be an AppActivity, since the first test already casts it. Branches
	 * are tested in order, so a matching action name wins over the CarworkshopsActivity check
	 * further down.
	 */
	public void loadData(Record data) {
		mData = data;
		int tag_frame;
		String title;
		String subtitle;
		StringBuilder title_subtitle = new StringBuilder();

		if (((AppActivity) getContext()).getAction().equals("Dashboard")) {
			title = data.get("name");
			subtitle = data.get("category");
			// Dashboard rows use the line-style frames on the right; the gift variant is chosen
			// when isGift holds.
			tag_frame = isGift(data) ? R.drawable.tag_line_gift : R.drawable.tag_line;
			mDrawablePosition = POSITION_RIGHT;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);
		} else if (((AppActivity) getContext()).getAction().equals("Categories") || (((AppActivity) getContext()).getAction().equals("AllCategories") && data.containsKey("distance_txt"))) {
			tag_frame = isGift(data) ? R.drawable.tag_gift : R.drawable.tag_normal;
			title = data.get("name");
			subtitle = data.get("distance_txt");
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);


		} else if (((AppActivity) getContext()).getAction().equals("Details")) {
			title = data.get("name");
			subtitle = data.get("category");
			tag_frame = isGift(data) ? R.drawable.tag_line_gift : R.drawable.tag_line;
			mDrawablePosition = POSITION_BOTTOM;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);

		} else if (((AppActivity) getContext()).getAction().equals("DetailsMoreLocations")) {
			title = data.get("name");
			// With an address the row shows it and gets no tag (POSITION_NONE); without one it
			// shows the category with a tag on the right.
			subtitle = (data.containsKey("address")) ? data.get("address") : data.get("category");
			tag_frame = isGift(data) ? R.drawable.tag_gift : R.drawable.tag_normal;

			if (!data.containsKey("address")) {
				mDrawablePosition = POSITION_RIGHT;
			} else {
				mDrawablePosition = POSITION_NONE;
			}

			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);

		} else if (((AppActivity) getContext()).getAction().equals("NearAllCategories")) {
			title = data.get("name");
			// For example category "Food" and distance "2 km" give the subtitle "Food, 2 km".
			subtitle = data.get("category") + ", " + data.get("distance_txt");
			tag_frame = isGift(data) ?  R.drawable.tag_gift : R.drawable.tag_normal;
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);

		} else if (((AppActivity) getContext()).getAction().equals("NearFilter")) {
			// NearFilter and Fallowing rows have only a title and no newline, so the subtitle
			// spans below cover an empty range.
			title = data.get("name");
			tag_frame = R.drawable.tag_half;
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);

		} else if (((AppActivity) getContext()).getAction().equals("Fallowing")) {
			title = data.get("name_big");
			tag_frame = R.drawable.tag_half;
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);

		} else if (getContext() instanceof CarworkshopsActivity) {
			title = data.get("name");
			subtitle = data.get("distance_txt");
			String type = data.get("type");

			if (type.equals("Service")) {
				tag_frame = R.drawable.workshop_ic_service;
			} else if (type.equals("Store")) {
				tag_frame = R.drawable.workshop_ic_car;
			} else {
				tag_frame = R.drawable.workshop_ic_both;
			}

			// Inside CarworkshopsActivity the "Index" action puts the icon left of the text, any
			// other action below it.
			if (((AppActivity) getContext()).getAction().equals("Index")) {
				mDrawablePosition = POSITION_LEFT;
			} else {
				mDrawablePosition = POSITION_BOTTOM;
			}
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);

		} else if(((AppActivity) getContext()).getAction().equals("Favorites")) {
			title = data.get("name");
			subtitle = data.get("distance_txt");
			tag_frame = isGift(data) ?  R.drawable.tag_gift : R.drawable.tag_normal;
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append(subtitle);

		} else {
			// Fallback, e.g. for category lists: name "Autos" and count "12" become "Autos", a
			// newline, then "( 12 " plus the beneficios string and " )", all after the title
			// styled as subtitle.
			title = data.get("name");
			subtitle = data.get("count");
			tag_frame = R.drawable.tag_half;
			mDrawablePosition = POSITION_LEFT;
			title_subtitle.append(title);
			title_subtitle.append("\n");
			title_subtitle.append("( ");
			title_subtitle.append(subtitle);
			title_subtitle.append(" ");
			title_subtitle.append(getResources().getString(R.string.beneficios));
			title_subtitle.append(" )");
		}

		// The subtitle spans start at title.length(), so they cover the newline and everything
		// after it; for "Bar\n2 km" that is indices 3 to 8.
		SpannableString twoPartText = new SpannableString(title_subtitle);
		twoPartText.setSpan(new ForegroundColorSpan(
						this.getResources().getColor(R.color.txt_color_grey)),
				title.length(), title_subtitle.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		twoPartText.setSpan(new RelativeSizeSpan(0.7f), title.length(), title_subtitle.length(),
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		TypefaceSpan spanPart = new CustomTypefaceSpan("", TextViewRobotoMedium.getFont(this.getContext()));
		// INCLUSIVE_INCLUSIVE lets text inserted at either edge of the range take the font too,
		// unlike the colour and size spans.
		twoPartText.setSpan(spanPart, title.length(), title_subtitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// Stored under "title_subtitle", so the caller's Record is changed by this call.
		data.put("title_subtitle", twoPartText);
		setText(twoPartText);
		
		// With no position, the drawables of a record shown earlier are cleared.
		if (mDrawablePosition == POSITION_NONE) {
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// A missing or unparsable "color" value yields white (see getColor).
			int color = this.getColor(data.get("color"));
			
			if(! (this.getContext() instanceof CarworkshopsActivity)) {
				mImage = this.getBack(color, tag_frame);
				
				// Benefit text is printed only for a non-empty "benefit"; isGift rows, whose
				// benefit is empty, get the gift frame instead.
				if (data.containsKey("benefit") && !data.isEmpty("benefit")) {
					mImage = this.printText(tag_frame, mImage, data.get("benefit"), color);
				}
				// The plain tag is shown at once; an icon, if any, is merged in later by the
				// callback.
				this.putImage(mImage, false);
				if (!data.isEmpty("icon")) {
					// Icons are requested only for the tag_half, tag_normal and tag_gift frames;
					// line-style frames never get one.
					if(tag_frame == R.drawable.tag_half || tag_frame == R.drawable.tag_normal || tag_frame == R.drawable.tag_gift) {
						// The icon is square at half the tag height, e.g. a 60 px tag asks for a
						// 30 x 30 icon.
						int dim = (int) (0.50 * mImage.getHeight());
						new ImageRecord(
								data.get("icon"),
								dim,
								dim,
								false,
								"match").getDrawable(
										this.getContext(),
										new TaskListener<BitmapDrawable>() {
											@Override
											public void onSuccess(BitmapDrawable icon) {
												// Compares references, so reloading the same Record
												// object still accepts its icon.
												if (data == mData) {
													SpannedListItem.this.putImage(icon.getBitmap(), true);
												}
											}
											@Override
											public void onError(int errorCode) {}
										}
								);
					}
				}
			}else {				
				// Workshop icons are shown as decoded, with no colour fill, benefit text or
				// downloaded icon.
				mImage = BitmapFactory.decodeResource(
					getResources(), 
					tag_frame
				).copy(Bitmap.Config.ARGB_8888, true);
				this.putImage(mImage, false);
			}
		}			
	}

	/**
	 * Replaces only the drawable on mDrawablePosition's side and keeps the other three from
	 * getCompoundDrawables; with POSITION_NONE nothing is set. When isIcon is true, image is the
	 * icon and is first composited onto mImage.
	 */
	private void putImage(Bitmap image, Boolean isIcon) {
		Drawable[] drawables = this.getCompoundDrawables();
		if (isIcon) {
			image = putIcon(mImage, image);
		}

		switch (mDrawablePosition) {
			case POSITION_LEFT:
				this.setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(
								this.getResources(),
								image
						), drawables[1], drawables[2], drawables[3]);
				break;

			case POSITION_TOP:
				this.setCompoundDrawablesWithIntrinsicBounds(
						drawables[0],
						new BitmapDrawable(
								this.getResources(),
								image
						), drawables[2], drawables[3]);
				break;

			case POSITION_RIGHT:
				this.setCompoundDrawablesWithIntrinsicBounds(
						drawables[0], drawables[1], new BitmapDrawable(
								this.getResources(), image
						),
						drawables[3]);
				break;

			case POSITION_BOTTOM:
				this.setCompoundDrawablesWithIntrinsicBounds(
						drawables[0], drawables[1], drawables[2], new BitmapDrawable(
								this.getResources(), image
						));
				break;

		}
	}

	/**
	 * True only when the record has a "benefit" key whose value Record.isEmpty reports as empty; a
	 * missing key or a filled benefit is not a gift.
	 */
	private Boolean isGift(Record data) {
		return (data.containsKey("benefit") && data.isEmpty("benefit")) ? true : false;
	}
	
	/**
	 * Draws the tag and then the icon onto a new bitmap of the tag's size; with no tag the icon is
	 * returned unchanged.
	 */
	private Bitmap putIcon(Bitmap image, Bitmap icon) {
		Bitmap newDrawable = icon;
		
		if (image != null) {
			newDrawable = Bitmap.createBitmap(
					image.getWidth(),
					image.getHeight(),
					Bitmap.Config.ARGB_8888);
			
			Canvas comboImage = new Canvas(newDrawable);
			comboImage.drawBitmap(image, 0f, 0f, null);
			Float[] dimensions = getDimensionsForIcon(newDrawable ,icon);
			comboImage.drawBitmap(icon, dimensions[0], dimensions[1], null);
		}
		
		return newDrawable;
	}
	
	/**
	 * Right-aligns the icon with a margin of 4 times Global.getDensity() and centres it
	 * vertically. E.g. tag 120x60, icon 30x30, density 2: x = 120-30-8 = 82, y = 30-15 = 15. Both
	 * halvings are integer divisions, so odd sizes round down.
	 */
	private Float[] getDimensionsForIcon(Bitmap back, Bitmap icon) {
		int imageWidth = back.getWidth();
		int imageHeight = back.getHeight();
		int iconWidth = icon.getWidth();
		int iconHeight = icon.getHeight();

		Float imageHeightCenter = (float) (imageHeight/2);

		Float result[] = {
			imageWidth - iconWidth - 4 * Global.getDensity(),
			imageHeightCenter - iconHeight/2
		};

		return result;
	}
	
	/**
	 * Prefixes "#" before Color.parseColor, so the record holds hex such as "FF8800" or
	 * "80FF8800"; anything parseColor rejects, including a null value giving "#null", falls back
	 * to white.
	 */
	private int getColor(String stirngColor) {
		int color = Color.WHITE;

		try {
			color = Color.parseColor("#" + stirngColor);
		} catch (Exception e) { /* color as white */ }
		
		return color;
	}
	
	/**
	 * Copies the tag into a new bitmap and draws the benefit in the record's colour at the view's
	 * own text size and typeface, so the text matches the row.
	 */
	private Bitmap printText(int drawableRes, Bitmap back, String benefit, int color) {
		Bitmap newDrawable = Bitmap.createBitmap(
				back.getWidth(),
				back.getHeight(),
				Bitmap.Config.ARGB_8888
		);
		
        Canvas canvas = new Canvas(newDrawable);
        canvas.drawBitmap(back, 0f, 0f, null);
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(color);
        paintText.setTextSize(getTextSize());
        paintText.setStyle(Paint.Style.FILL);

        paintText.setTypeface(getTypeface());

        Rect rectText = new Rect();
        paintText.getTextBounds(benefit, 0, benefit.length(), rectText);

        float textWidth = getTextDimensions(benefit);
		Float[] dim = getDimensionsForText(drawableRes, back, textWidth);
        canvas.drawText(benefit, dim[0], dim[1], paintText);
		
		return newDrawable;
	}
	
	/**
	 * Returns the text's x and baseline y: tag_normal centres the text on the left third, tag_line
	 * on the middle, and any other frame such as tag_half leaves both at 0. E.g. width 90, height
	 * 60, text 20 px on tag_normal: x = 30-10 = 20, y = 40; the divisions by 3 are integer
	 * divisions.
	 */
	private Float[] getDimensionsForText(int drawableRes, Bitmap back, float textWidth) {
		int imageWidth = back.getWidth();
		int imageHeight = back.getHeight();
		Float[] result = {0f,0f};

		switch(drawableRes) {
		case R.drawable.tag_normal :
			result[0] = (imageWidth / 3) - (textWidth / 2);
			result[1] = (float) (imageHeight * 2/3);
			break;
			
		case R.drawable.tag_line :
			result[0] = (imageWidth / 2) - (textWidth / 2);
			result[1] = (float) (imageHeight * 2/3);
			break;
		}
		
		return result;
	}

	/**
	 * Measures the advance width with the view's current text size and typeface, the same settings
	 * printText draws with.
	 */
	private float getTextDimensions(String text) {
		Paint mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mPaint.setStrokeWidth(5.0f);
	    mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(this.getTextSize());

        mPaint.setTypeface(getTypeface());

	    return mPaint.measureText(text, 0, text.length());
	}

	/**
	 * Builds the tag: a bitmap of the frame's size filled with color, with the frame drawn on top,
	 * so transparent parts of the frame show the colour.
	 */
	private Bitmap getBack(int color, int drawable) {
		Bitmap frame = BitmapFactory.decodeResource(
				getResources(),
				drawable
		).copy(Bitmap.Config.ARGB_8888, true);
		
		Bitmap newBitmap = Bitmap.createBitmap(
				frame.getWidth(),
				frame.getHeight(),
				Bitmap.Config.ARGB_8888);
		newBitmap.eraseColor(color);
		Bitmap newDrawable = Bitmap.createBitmap(
				frame.getWidth(),
				frame.getHeight(),
				Bitmap.Config.ARGB_8888);
		
		Canvas comboImage = new Canvas(newDrawable);
		comboImage.drawBitmap(newBitmap, 0f, 0f, null);
		comboImage.drawBitmap(frame, 0f, 0f, null);
		
		return newDrawable;
	}

}
