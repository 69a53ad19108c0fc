package com.github.kwhat.jnativehook;

import java.awt.Component;
import java.awt.event.InputEvent;

public abstract class AbstractSwingInputAdapter extends Component {

    /**
     * Convert native modifiers to Java modifiers.
     *
     * @param modifiers The native modifiers mask to convert.
     * @return The Java modifiers mask.
     */
    protected int getJavaModifiers(int modifiers) {

        int javaModifiers = 0;

        // Convert native key and button modifiers to the equivalent Java input event modifiers.
        if ((modifiers & 0x11) != 0) {
            javaModifiers |= InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK;
        }
        if ((modifiers & 0x44) != 0) {
            javaModifiers |= InputEvent.META_MASK | InputEvent.META_DOWN_MASK;
        }
        if ((modifiers & 0x22) != 0) {
            javaModifiers |= InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK;
        }
        if ((modifiers & 0x88) != 0) {
            javaModifiers |= InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK;
        }
        if ((modifiers & 0x100) != 0) {
            javaModifiers |= InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK;
        }
        if ((modifiers & 0x200) != 0) {
            javaModifiers |= InputEvent.BUTTON2_MASK | InputEvent.BUTTON2_DOWN_MASK;
        }
        if ((modifiers & 0x400) != 0) {
            javaModifiers |= InputEvent.BUTTON3_MASK | InputEvent.BUTTON3_DOWN_MASK;
        }
        return javaModifiers;
    }

}
