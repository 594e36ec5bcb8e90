/*
 * Implements an EditText that inserts a smiley code at the cursor and re-renders the whole text
 * with smiley spans from UIutils.addSmileySpans. It also holds an int textSelection through a
 * setter and getter.
 */
package com.evvirio.cowork.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.evvirio.cowork.utils.UIutils;

import java.util.HashMap;

public class SmiliesEditText extends EditText {
    private int textSelection = 0;

    private boolean isTextSelection = true;

    /**
     * @see android.view.View#View(android.content.Context)
     */
    public SmiliesEditText(Context context) {
        super(context);
    }

    /**
     * @see android.view.View#View(android.content.Context, 
     *	 				android.util.AttributeSet)
     */
    public SmiliesEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void insertIcon(HashMap < String, Object > item, Context context) {
        // Rebuilt from the plain string, so the existing spans are dropped and addSmileySpans
        // re-applies them over the full text.
        SpannableStringBuilder bodyText = new SpannableStringBuilder(getText().toString());
        // Inserts at the selection end; when a range is selected, the selected text is kept and
        // the code goes after it.
        int selectionEnd = getSelectionEnd();
        bodyText.insert(selectionEnd, (String) item.get("ItemText"));

        CharSequence smileyText = UIutils.addSmileySpans(context, bodyText);

        Log.d("c=====", "=" + ((String) item.get("ItemText")).length());
        setText(smileyText);
        // The cursor moves past the raw code. Example: cursor at 3 and ItemText "[smile]" of
        // length 7 gives a selection of 10. item must hold a String under "ItemText", or this
        // throws.
        setSelection(((String) item.get("ItemText")).length() + selectionEnd);
    }


    public void setTextSelection(int textSelection) {
        this.textSelection = textSelection;
    }


    public int getTextSelection() {
        return textSelection;
    }

}
