/*
 * Empty marker type for the table screen; TablePresenter and TableAdapter cast it to
 * TableFragment.
 */
package app.table;

public interface TableHost {
}
