package app.activity;

/** An activity that starts the app's pickers and dialogs for others */
public interface ActivityHost {
}
