package app.activity;

/**
 * Anything the library's uri registry (AppSettings) matches a uri to: lists, tables and single rows.
 */
public interface Entity {
}
