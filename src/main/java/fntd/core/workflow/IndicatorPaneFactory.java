/*
 * Makes an IndicatorPane for the given text, starting marked "absent".
 */
package fntd.core.workflow;

public class IndicatorPaneFactory {

    public IndicatorPane indicatorPane(String text) {
        return new IndicatorPane(text);
    }
}
