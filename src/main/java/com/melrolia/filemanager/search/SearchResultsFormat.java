/*
 * Applies one foreground-color span over the characters from start up to end of a string and
 * exposes the styled text. fillColor must run first: it builds the text and returns this for
 * chaining, or null for a null or empty string, and getResult stays null until fillColor succeeds.
 */
package com.melrolia.filemanager.search;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

public class SearchResultsFormat {
    private String result;
    private int start = 0;
    private int end = 0;
    private int color;
    private SpannableStringBuilder spBuilder; 
    
    public SearchResultsFormat(String result, int start, int end, int color) {
        this.result = result;
        this.start = start;
        this.end = end;
        this.color = color;
    }
    
    public SearchResultsFormat fillColor(){
    	if(!TextUtils.isEmpty(result)){
    		spBuilder = new SpannableStringBuilder(result);
    		CharacterStyle charaStyle = new ForegroundColorSpan(color);
    		spBuilder.setSpan(charaStyle, start, end,
    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
    	}else{
    		return null;
    	}
    	return this;
    }

    public SpannableStringBuilder getResult() {
    	if(spBuilder != null){
    		return spBuilder;
    	}
    	return null;
    }
}
