/*
 * Refuses any inserted text that contains a line break once the field already holds maxLines
 * lines, and accepts all other input unchanged. With maxLines 3 and two newlines already present,
 * "\n" is refused by returning an empty string, while "a" passes.
 */
package com.pritenix.tabalign.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLinesInputFilter implements InputFilter {
	private final int maxLines;
	
	public MaxLinesInputFilter(int maxLines){
		this.maxLines = maxLines;
	}
	
    @Override
    public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
    	int srcLines = countChar(source.toString(), '\n');
        int destLines = countChar(dest.toString(), '\n');
        
        if(destLines < maxLines - 1 || srcLines == 0){
        	return null;
        }
        
        return "";
    }
    
  public static int countChar(String text, char letter)
  {
    int count = 0;
 
    for (int i=0; i < text.length(); i++)
    {
      if (text.charAt(i) == letter)
      {
        count++;
      }
    }
    return count;
  }
}
