package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;

import org.junit.jupiter.api.Test;

import example.RewrittenApplet;

/** A message box shows and gives back the button pressed. */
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

    @Test
    void popupFitsItsButtonAndMsgOKShows() throws Exception
    {
        // the box is packed with its OK button: the message and the button both fit
        int[] height = new int[2];
        RewrittenApplet.daemon(() -> {
            while (height[1] == 0) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()) {
                        height[0] = w.getHeight();
                        height[1] = w.getPreferredSize().height;
                    }
                Thread.sleep(50);
            }
        });
        RewrittenApplet.click("OK");
        assertEquals("ok", MsgBox.popup("One\nTwo\nThree\nFour\nFive\nSix"));
        assertTrue(height[0] >= height[1], height[0] + " high, needs " + height[1]);
        // the standard box MsgOK has no message, the OK button alone
        RewrittenApplet.click("OK");
        assertEquals("ok", MsgBox.popup(MsgBox.MsgOK));
    }
}
