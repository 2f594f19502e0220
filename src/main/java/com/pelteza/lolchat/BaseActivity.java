/*
 * Restyles the action bar title and passes lifecycle events to the Adjust and Grab hooks and to
 * the Mixpanel client. After creation, the current title is wrapped in one span that applies a
 * shared title typeface and a vertical gradient. Subclasses can change either one by overriding
 * getTitleFont or getTitleShader. Because the span is applied in onPostCreate, a title that a
 * subclass sets in its own onCreate is the one that gets styled.
 */
package com.pelteza.lolchat;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.adjust.sdk.Adjust;
import com.grab.Grab.Grab;

public class BaseActivity extends AppCompatActivity{
	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		
		final Typeface titleFont = getTitleFont();
		
		SpannableString ss = new SpannableString(getTitle().toString());
		
		ss.setSpan(new MetricAffectingSpan() {
			
			@Override
			public void updateMeasureState(TextPaint p)
			{
			    // Measuring applies the same paint changes as drawing, so the measured width
			    // matches the drawn text.
			    updateDrawState(p);
			}
			
			@Override
			public void updateDrawState(TextPaint p)
			{
			    if(titleFont != null)
			    {
			        int oldStyle;
			        Typeface old = p.getTypeface();
			        if(old == null)
			            oldStyle = 0;
			        else
			            oldStyle = old.getStyle();
			
			        // Styles the paint asks for but the font lacks are faked. A bold paint with a
			        // regular font gives 1 & ~0 = 1, so bold is synthesized; a bold font gives 1 &
			        // ~1 = 0, so nothing is faked.
			        int fakeStyle = oldStyle & ~titleFont.getStyle();
			
			        if((fakeStyle&Typeface.BOLD)!=0)
			        {
			            p.setFakeBoldText(true);
			        }
			
			        if((fakeStyle&Typeface.ITALIC)!=0)
			        {
			            p.setTextSkewX(-0.25f);
			        }
			    }
			    p.setTypeface(titleFont);
			    
			    p.setShader(getTitleShader(p));
			}
		}, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		setTitle(ss);	
	}
	
	protected Typeface getTitleFont(){
		return ChatApp.getInstance().getTypeface("fonts/Friz Quadrata Regular.ttf");
	}
	
	protected Shader getTitleShader(TextPaint p){
		// The gradient runs from the top of the text down one text size, and CLAMP holds the end
		// colors beyond that range.
		return new LinearGradient(0,0,0,p.getTextSize(), new int[]{Color.parseColor("#c59217"), Color.parseColor("#d9ab3b")}, null, Shader.TileMode.CLAMP );
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        Grab.handleResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        Grab.handlePause();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatApp.getInstance().getMixPanel().flush();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Grab.handleStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Grab.handleStop();
	}
}
