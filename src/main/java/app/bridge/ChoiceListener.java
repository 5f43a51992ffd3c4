/*
 * Has a single method, so it can be supplied as a lambda.
 */
package app.bridge;

/**
 * Gets the label of the button chosen in a prompt (ErrorDialog.callback), before the prompt
 * closes.
 */
public interface ChoiceListener {
    void onChoice(String choice);
}
