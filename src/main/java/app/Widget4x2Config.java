package app;

import app.activity.WidgetConfig;

/**
 * The 4x2 widget's config.
 */
public class Widget4x2Config extends WidgetConfig {
}
