/*
 * Stand-in for the outside library's OmegaCenterIconButton, which no registry serves: a plain
 * Button. The real one centres its icon beside the text; this one shows the text only.
 */
package com.garmevex.libs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class OmegaCenterIconButton extends AppCompatButton {

    public OmegaCenterIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
