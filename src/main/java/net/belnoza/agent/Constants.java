package net.belnoza.agent;

/**
 * Action strings for the broadcasts and intents this app uses. Each is prefixed with the package
 * name so that it stays specific to the app.
 */
public class Constants {
    public final static String SHOW_ACTIVITY_ACTION = "net.belnoza.agent.SHOW_ACTIVITY_ACTION";
    public final static String HIDE_ACTIVITY_ACTION = "net.belnoza.agent.HIDE_ACTIVITY_ACTION";
    public final static String START_ACTIVITY_ACTION = "net.belnoza.agent.START_ACTIVITY_ACTION";
    public final static String PING_ACTION = "net.belnoza.agent.PING_ACTION";
    public final static String PERSONS_INTENT = "net.belnoza.agent.PERSONS";
}
