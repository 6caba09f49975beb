/*
 * Loads four Helvetica Neue typefaces from the app's assets and applies one of them, chosen by a
 * FONT_* index, to text views or a Paint, adding subpixel text rendering each time. The single
 * instance from getInstance holds the typeface table, which each setFont call fills on first use
 * through initTable.
 */
package com.velnemex.fransat.ui.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontManager {
	/**
	 * These values index m_faceTable directly, so a font argument outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int FONT_HELVETICA_NEUE_REGULAR = 0;
	public static final int FONT_HELVETICA_NEUE_LIGHT   = 1;
	public static final int FONT_HELVETICA_NEUE_MEDIUM  = 2;
	public static final int FONT_HELVETICA_NEUE_BOLD    = 3;
	
	private static FontManager s_this;
	private Typeface m_faceTable[];
	
	private FontManager() {
	}
	
	public static final FontManager getInstance() {
		if(s_this == null) s_this = new FontManager();
		return s_this;
	}
	
	/**
	 * wantedStylesMask is the style passed to TextView.setTypeface, such as Typeface.BOLD; OR-ing
	 * SUBPIXEL_TEXT_FLAG keeps the view's other paint flags.
	 */
	public void setFont(TextView v, int font, int wantedStylesMask) {
		initTable(v.getContext());
		v.setTypeface(m_faceTable[font], wantedStylesMask);
		v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	public void setFont(TextView v, int font) {
		initTable(v.getContext());
		v.setTypeface(m_faceTable[font]);
		v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	/**
	 * Looks the view up by id and returns quietly when it is missing; views that are not TextViews
	 * are left unchanged.
	 */
	public void setFont(Activity a, int id, int font, int wantedStylesMask) {
		View v = a.findViewById(id);
		if(v == null) return;
		if(v instanceof TextView) {
			setFont((TextView)v, font, wantedStylesMask);
		}
		else if(v instanceof Button) {
			setFont((Button)v, font, wantedStylesMask);
		}
	}
	
	public void setFont(Activity a, int id, int font) {
		View v = a.findViewById(id);
		if(v == null) return;
		if(v instanceof TextView) {
			setFont((TextView)v, font);
		}
		else if(v instanceof Button) {
			setFont((Button)v, font);
		}
	}
	
	public void setFont(ViewGroup g, int id, int font, int wantedStylesMask) {
		View v = g.findViewById(id);
		if(v == null) return;
		if(v instanceof TextView) {
			setFont((TextView)v, font, wantedStylesMask);
		}
		else if(v instanceof Button) {
			setFont((Button)v, font, wantedStylesMask);
		}
	}
	
	public void setFont(ViewGroup g, int id, int font) {
		View v = g.findViewById(id);
		if(v == null) return;
		if(v instanceof TextView) {
			setFont((TextView)v, font);
		}
		else if(v instanceof Button) {
			setFont((Button)v, font);
		}
	}
	
	public void setFont(Context ctx, Paint p, int font) {
		initTable(ctx);
		p.setTypeface(m_faceTable[font]);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	// lazily loads the typefaces, indexed by the FONT_* constants
	private void initTable(Context ctx) {
		// Only the first context is used to load the table; later calls reuse the loaded typefaces
		// whatever context they pass.
		if(m_faceTable != null) return;
		m_faceTable = new Typeface[] {
			Typeface.createFromAsset(ctx.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf"),
			Typeface.createFromAsset(ctx.getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf"),
			Typeface.createFromAsset(ctx.getAssets(), "fonts/HelveticaNeueLTStd-Md.otf"),
			Typeface.createFromAsset(ctx.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf"),
		};
	}	
}
