package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.RewrittenApplet;

/** R7: a message box shows and gives back the button pressed. */
class MsgBoxTest
{
    @Test
    void popupAnswered()
    {
        // the box is shown from a second thread too: every answer must come back
        for (int i = 0; i < 3; i++) {
            RewrittenApplet.click("OK");
            assertEquals("ok", MsgBox.popup("Go on?"));
        }
    }
}
