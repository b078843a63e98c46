/*
 * EditText that remembers its last error and, when Back is released, hides the soft keyboard,
 * clears the text if an error is pending, drops focus and consumes the key.
 */
package com.pritenix.tabalign.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DimEditText extends EditText
{
    Context                     context		 = null;
    InputMethodManager          inputMethod	 = null;
    
    /**
     * Last value passed to setError; non-null means the current text was flagged.
     */
    CharSequence error = null;
    
    public DimEditText(Context context)
    {
	super(context);
	init(context);
    }
    
    public DimEditText(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init(context);
    }
    
    public DimEditText(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	init(context);
    }
    
    private void init(Context context)
    {
	this.context = context;
	inputMethod = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    public void setError(CharSequence error)
    {
	super.setError(error);
	this.error = error;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	    hideKeyboard(this);
	    if (error != null) setText(null);
	    this.clearFocus();
	    return true;
	}

	// Every other key event, including the Back press itself, goes through normal dispatch.
	return super.dispatchKeyEvent(event);
    }

    private void hideKeyboard(View v)
    {
	inputMethod.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
