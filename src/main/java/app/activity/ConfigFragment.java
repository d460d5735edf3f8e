package app.activity;

/**
 * The configuration screen of a switch-and-configure preference, named by its "target" argument as for
 * {@link TargetFragment}.
 */
public class ConfigFragment extends TargetFragment {
}
