package fntd.core.workflow;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

// A status line: its text and a mark saying present or absent
public class IndicatorPane extends JPanel {

    JLabel mark = new JLabel();

    public IndicatorPane(String text) {
        super(new GridLayout(1, 2));
        add(new JLabel(text));
        add(mark);
        setIndicator(false);
    }

    public void setIndicator(boolean present) {
        mark.setText(present ? "present" : "absent");
        mark.setForeground(present ? new Color(0, 128, 0) : Color.red);
    }
}
