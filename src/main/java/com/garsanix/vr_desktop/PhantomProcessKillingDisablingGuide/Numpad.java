/*
 * Builds a phone-style keypad as four equal-width vertical columns inside this horizontal
 * LinearLayout: 1-4-7, 2-5-8, 3-6-9, and a last column with backspace above 0. All ten digit
 * buttons share one NumpadKeyListener made with 0, while backspace gets its own listener made with
 * 1. Both listeners hold this Numpad, and setOutputTextView stores the target TextView and
 * InputMode on it.
 */
package com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pairing.NumpadKeyListener;
import app.pairing.InputMode;

public class Numpad extends LinearLayout {
    /**
     * MATCH_PARENT width, zero height and weight 1, so the buttons in a column split its height
     * equally.
     */
    public final LinearLayout.LayoutParams buttonParams;
    public InputMode inputMode;
    public TextView outputView;


    /**
     * Layout params are set before the button is added, and the listener is attached after.
     */
    public final void addButton(Context context, String text, LinearLayout linearLayout, NumpadKeyListener onClickListener) {
        Button button = new Button(context);
        button.setLayoutParams(buttonParams);
        button.setText(text);
        linearLayout.addView(button);
        button.setOnClickListener(onClickListener);
    }

    public void setOutputTextView(TextView outputView, InputMode inputMode) {
        this.outputView = outputView;
        this.inputMode = inputMode;
    }

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonParams = new LinearLayout.LayoutParams(-1, 0, 1);
        // Zero width with weight 1 and MATCH_PARENT height gives the four columns equal widths.
        // The same params object is reused for each column.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, -1, 1);
        NumpadKeyListener onClickListener = new NumpadKeyListener(this, 0);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout);
        addButton(context, "1", linearLayout, onClickListener);
        addButton(context, "4", linearLayout, onClickListener);
        addButton(context, "7", linearLayout, onClickListener);
        LinearLayout middleColumn = new LinearLayout(context);
        middleColumn.setLayoutParams(linearLayoutParams);
        middleColumn.setOrientation(LinearLayout.VERTICAL);
        addView(middleColumn);
        addButton(context, "2", middleColumn, onClickListener);
        addButton(context, "5", middleColumn, onClickListener);
        addButton(context, "8", middleColumn, onClickListener);
        LinearLayout rightColumn = new LinearLayout(context);
        rightColumn.setLayoutParams(linearLayoutParams);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        addView(rightColumn);
        addButton(context, "3", rightColumn, onClickListener);
        addButton(context, "6", rightColumn, onClickListener);
        addButton(context, "9", rightColumn, onClickListener);
        LinearLayout backspaceColumn = new LinearLayout(context);
        backspaceColumn.setLayoutParams(linearLayoutParams);
        backspaceColumn.setOrientation(LinearLayout.VERTICAL);
        addView(backspaceColumn);
        // U+232B is the erase-to-the-left symbol. This button gets a listener made with 1 instead
        // of the shared digit listener.
        addButton(context, "\u232b", backspaceColumn, new NumpadKeyListener(this, 1));
        addButton(context, "0", backspaceColumn, onClickListener);
    }
}
