/*
 * A mutable holder a command fills as it runs and the caller reads afterwards; output starts
 * empty, status false, and text and SIM card names stay null until set.
 */
package com.torlelin.image.agent;

/**
 * What one agent command hands back: its output message, its status, the text it answers and the
 * SIM card names it lists.
 */
public class AgentContext {
    private String output = "";
    private boolean status;
    private String text;
    private String[] simCardsText;

    /**
     * Sets the command's output message, replacing what was printed before.
     */
    public void print(String message) {
        // Replacing rather than appending means a caller wanting both messages must prepend
        // getPrefix itself.
        output = message;
    }

    /**
     * What was printed so far, ended by a line break, for a message that follows it; "" when nothing.
     */
    public String getPrefix() {
        // With output "Done" this gives "Done" plus the platform line separator, so a follow-up
        // message starts on the next line; with nothing printed it adds nothing.
        return output.isEmpty() ? "" : output + System.lineSeparator();
    }

    public String getOutput() {
        return output;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setSimCardsText(String[] simCardsText) {
        this.simCardsText = simCardsText;
    }

    public String[] getSimCardsText() {
        return simCardsText;
    }
}
