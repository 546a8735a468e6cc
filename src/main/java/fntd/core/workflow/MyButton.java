/*
 * A JButton with the given text and no other behaviour.
 */
package fntd.core.workflow;

import javax.swing.JButton;

public class MyButton extends JButton {

    public MyButton(String text) {
        super(text);
    }
}
